/*
 * The three flash settings: off, on, or automatic.
 */
package com.pelvovel.goldcamera.camera;

public enum FlashState {
    OFF,
    ON,
    AUTO;
}
