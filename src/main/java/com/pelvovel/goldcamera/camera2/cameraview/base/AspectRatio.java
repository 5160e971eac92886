/*
 * Every ratio is built through of(), which divides both sides by their greatest common divisor, so
 * 1920x1080 and 16:9 compare, hash and print alike and can key maps. parse turns "x:y" text into a
 * call to of(), and inverse swaps the sides. A Parcel carries the two stored ints, x first, and
 * CREATOR reads them back in that order.
 */
package com.pelvovel.goldcamera.camera2.cameraview.base;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A width-to-height ratio kept in lowest terms, so 1920x1080 and 16:9 are equal. Parcelable, as
 * CameraView saves it with its state.
 */
public class AspectRatio implements Parcelable {
    public static final Creator<AspectRatio> CREATOR = new Creator<AspectRatio>() {
        @Override
        public AspectRatio createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so x is read before y, matching
            // writeToParcel.
            return AspectRatio.of(in.readInt(), in.readInt());
        }

        @Override
        public AspectRatio[] newArray(int size) {
            return new AspectRatio[size];
        }
    };

    private final int x;
    private final int y;

    private AspectRatio(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public static AspectRatio of(int x, int y) {
        int a = x;
        int b = y;
        // Euclid's loop: for 1920 and 1080 it runs 1920%1080=840, 1080%840=240, 840%240=120 and
        // 240%120=0, leaving a=120 and so 16:9.
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        // a is 0 only when both sides are 0; then 0:0 is kept as given instead of dividing by
        // zero.
        return a == 0 ? new AspectRatio(x, y) : new AspectRatio(x / a, y / a);
    }

    /**
     * Reads "x:y", e.g. "4:3" as the layout's aspectRatio attribute gives it.
     */
    public static AspectRatio parse(String s) {
        // Splits at the first colon only, so "4:3:2" fails in parseInt on "3:2" and is rethrown as
        // IllegalArgumentException.
        int colon = s.indexOf(':');
        if (colon == -1) {
            throw new IllegalArgumentException("Malformed aspect ratio: " + s);
        }
        try {
            return of(Integer.parseInt(s.substring(0, colon)), Integer.parseInt(s.substring(colon + 1)));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Malformed aspect ratio: " + s, e);
        }
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public AspectRatio inverse() {
        return of(y, x);
    }

    public float toFloat() {
        // Float division, so a ratio with y 0 gives infinity, and 0:0 gives NaN.
        return (float) x / y;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AspectRatio && ((AspectRatio) o).x == x && ((AspectRatio) o).y == y;
    }

    @Override
    public int hashCode() {
        return x * 31 + y;
    }

    @Override
    public String toString() {
        return x + ":" + y;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(x);
        dest.writeInt(y);
    }
}
