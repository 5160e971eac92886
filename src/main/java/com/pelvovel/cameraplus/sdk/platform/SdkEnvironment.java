/*
 * Chooses which API host setApiCredentials configures the client with.
 */
package com.pelvovel.cameraplus.sdk.platform;

public enum SdkEnvironment {

    DEVELOPMENT,

    PRODUCTION
}
