/*
 * Lets PagerSnapHelper handle a fling only when each axis is still or at least 500 fast; slower
 * flings are reported unhandled.
 */
package com.pelvovel.goldcamera.framepager;

import androidx.recyclerview.widget.PagerSnapHelper;

public class SinglePagerSnapHelper extends PagerSnapHelper {
    @Override
    public boolean onFling(int velocityX, int velocityY) {
        if ((velocityX == 0 || Math.abs(velocityX) >= 500) && (velocityY == 0 || Math.abs(velocityY) >= 500)) {
            return super.onFling(velocityX, velocityY);
        }
        return false;
    }
}
