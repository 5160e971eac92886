/*
 * Copies a bitmap and draws the watermark drawable onto the copy's bottom-right corner, 25 pixels
 * in from the right and bottom edges; the source bitmap is left as it was.
 */
package com.pelvovel.goldcamera.watermark;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.pelvovel.goldcamera.root.R;

public class WatermarkMerger {

    public static Bitmap addWatermark(Bitmap source, Resources resources) {

        BitmapFactory.Options o = new BitmapFactory.Options();
        // Turns off density scaling so the watermark keeps its stored pixel size on every screen
        // density.
        o.inScaled = false;
        Bitmap watermark = BitmapFactory.decodeResource(resources, R.drawable.watermark, o);

        Bitmap tempBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
        Canvas tempCanvas = new Canvas(tempBitmap);
        tempCanvas.drawBitmap(source, 0, 0, null);
        // For example, a 1000x800 source with a 200x100 watermark gives the rectangle from 775,675
        // to 975,775, so the watermark is drawn at its own size.
        Rect destinationRect = new Rect(
                source.getWidth() - watermark.getWidth() - 25,
                source.getHeight() - watermark.getHeight() - 25,
                source.getWidth() - 25,
                source.getHeight() - 25
        );
        tempCanvas.drawBitmap(watermark, null, destinationRect, null);

        return tempBitmap;
    }

    public static Bitmap addWatermark(String source, Resources resources) {
        return addWatermark(BitmapFactory.decodeFile(source), resources);
    }
}
