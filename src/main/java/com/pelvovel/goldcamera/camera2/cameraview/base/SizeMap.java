package com.pelvovel.goldcamera.camera2.cameraview.base;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Sizes grouped by aspect ratio, each group sorted from the smallest to the largest.
 */
public class SizeMap {
    private final Map<AspectRatio, SortedSet<Size>> ratios = new LinkedHashMap<>();

    /**
     * @return false when the size was already there.
     */
    public boolean add(Size size) {
        AspectRatio ratio = AspectRatio.of(size.getWidth(), size.getHeight());
        SortedSet<Size> sizes = ratios.get(ratio);
        if (sizes == null) {
            sizes = new TreeSet<>();
            ratios.put(ratio, sizes);
        }
        return sizes.add(size);
    }

    public void remove(AspectRatio ratio) {
        ratios.remove(ratio);
    }

    /**
     * A copy, so callers may remove ratios while going through it.
     */
    public Set<AspectRatio> ratios() {
        return new LinkedHashSet<>(ratios.keySet());
    }

    /**
     * @return null for a ratio with no sizes.
     */
    public SortedSet<Size> sizes(AspectRatio ratio) {
        return ratios.get(ratio);
    }

    public void clear() {
        ratios.clear();
    }
}
