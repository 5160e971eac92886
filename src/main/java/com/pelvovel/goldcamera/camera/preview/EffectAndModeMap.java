/*
 * Two lookup tables from integer codes to display labels, one for colour effects and one for scene
 * modes.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.os.Build;
import android.util.SparseArray;

public class EffectAndModeMap {

    /**
     * Filled by an anonymous subclass's instance initializer when the class loads; an unknown code
     * returns null from get.
     */
    public static SparseArray<String> EFFECTS_MAP = new SparseArray<String>() {
        {
            put(0, "Off");
            put(1, "Mono");
            put(2, "Negative");
            put(3, "Solarize");
            put(4, "Sepia");
            put(5, "Posterize");
            put(6, "Whiteboard");
            put(7, "Blackboard");
            put(8, "Aqua");
        }
    };

    /**
     * SparseArray keeps keys sorted, so insertion order here does not matter; 17 has no entry.
     */
    public static SparseArray<String> MODES_MAP = new SparseArray<String>() {
        {
            put(4, "Landscape");
            put(9, "Snow");
            put(8, "Beach");
            put(10, "Sunset");
            put(5, "Night");
            put(3, "Portrait");
            put(13, "Sports");
            put(11, "Steady Photo");
            put(15, "Candlelight");
            put(12, "Fireworks");
            put(14, "Party");
            put(6, "Night Portrait");
            put(7, "Theatre");
            put(2, "Action");
            put(1, "Face Priority");
            put(0, "Off");
            put(16, "Barcode");
            // The Hdr label exists only on API 22 or later, so get(18) returns null on older
            // devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                put(18, "Hdr");
            }
        }
    };
}
