package com.pelvovel.goldcamera.util;

public class MathUtils {

    /**
     * The turn, in -180..180 degrees, that brings an angle to the target angle the short way
     * round: from 0 to 270 is -90, from 350 to 90 is 100.
     */
    public static float getShortestRotation(float from, float to) {
        float rotation = (to - from) % 360;
        if (rotation > 180) {
            rotation -= 360;
        } else if (rotation < -180) {
            rotation += 360;
        }
        return rotation;
    }
}
