/*
 * States a recording moves through, from idle to stopping.
 */
package com.pelvovel.goldcamera.common;

public enum RecordState {
    IDLE,
    STARTING,
    RECORDING,
    STOPPING;
}
