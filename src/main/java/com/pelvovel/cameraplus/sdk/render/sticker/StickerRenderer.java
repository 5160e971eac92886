/*
 * Turns a sticker bitmap into a final render for a frame. When the frame has fonts, the bitmap is
 * drawn at the sticker offset onto a canvas at least as large as the frame, each usable text is
 * drawn over it, then fully transparent border rows and columns are cropped away and the crop's
 * origin is reported. Otherwise the bitmap comes back as is with the frame's own sticker offset.
 */
package com.pelvovel.cameraplus.sdk.render.sticker;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.frameproperties.TextProperties;
import com.pelvovel.cameraplus.sdk.render.FilterRenderUtils;

import java.io.File;
import java.util.Arrays;

public class StickerRenderer {

    private static StickerRenderResult drawAndTrim(Bitmap bitmap, Frame frame) {
        int baseWidth = frame.getFrameProperties().getWidth();
        int baseHeight = frame.getFrameProperties().getHeight();
        float offsetX = frame.getFrameProperties().getStickerX();
        float offsetY = frame.getFrameProperties().getStickerY();

        // The canvas grows past the frame size only when the offset sticker overflows it, e.g. a
        // 100x80 bitmap at (20,10) on a 110x100 frame gives a 120x100 canvas.
        int combinedWidth = bitmap.getWidth() + offsetX > baseWidth ? (int)(bitmap.getWidth() + offsetX) : baseWidth;
        int combinedHeight = bitmap.getHeight() + offsetY > baseHeight ? (int)(bitmap.getHeight() + offsetY) : baseHeight;
        Bitmap helperBitmap = Bitmap.createBitmap(combinedWidth, combinedHeight, bitmap.getConfig());
        Canvas helperCanvas = new Canvas(helperBitmap);
        helperCanvas.drawBitmap(bitmap, offsetX, offsetY, null);
        // A text is drawn only if it is non-null, its font is in the font map and that font file
        // exists on disk.
        for (TextProperties textProperties : frame.getFrameTexts()) {
            if (textProperties.getText() != null &&
                    frame.getFontMap().containsKey(textProperties.getFont())) {

                File fontFile = frame.getFontMap().get(textProperties.getFont());
                if (fontFile.exists()) {
                    FilterRenderUtils.drawText(helperCanvas, textProperties, fontFile);
                }
            }
        }

        // Trim fully transparent rows and columns around the drawn content
        int topMargin = 0;
        int bottomMargin = helperBitmap.getHeight();
        int leftMargin = 0;
        int rightMargin = helperBitmap.getWidth();

        // A row counts as empty only when every pixel equals 0, so a pixel with zero alpha but
        // non-zero colour bits still counts as content.
        int[] transparentLine = new int[helperBitmap.getWidth()];
        int[] currentLine = new int[helperBitmap.getWidth()];
        Arrays.fill(transparentLine, 0);
        for(int i = 0; i < helperBitmap.getHeight(); i++) {
            helperBitmap.getPixels(currentLine, 0, helperBitmap.getWidth(), 0, i, helperBitmap.getWidth(), 1);
            if (!Arrays.equals(transparentLine, currentLine)) {
                topMargin = i;
                break;
            }
        }
        // Scanning upward stops at topMargin; if no content was found, bottomMargin keeps the full
        // height, so an all-transparent canvas comes back untrimmed.
        for(int i = helperBitmap.getHeight() - 1; i >= topMargin; i--) {
            helperBitmap.getPixels(currentLine, 0, helperBitmap.getWidth(), 0, i, helperBitmap.getWidth(), 1);
            if (!Arrays.equals(transparentLine, currentLine)) {
                bottomMargin = i + 1;
                break;
            }
        }

        // Columns are read only between topMargin and bottomMargin, since rows outside that band
        // are already known to be empty.
        int[] transparentColumn = new int[bottomMargin - topMargin];
        int[] currentColumn = new int[bottomMargin - topMargin];
        Arrays.fill(transparentColumn, 0);
        for(int i = 0; i < helperBitmap.getWidth(); i++) {
            helperBitmap.getPixels(currentColumn, 0, 1, i, topMargin, 1, bottomMargin - topMargin);
            if (!Arrays.equals(transparentColumn, currentColumn)) {
                leftMargin = i;
                break;
            }
        }

        for(int i = helperBitmap.getWidth() - 1; i >= leftMargin; i--) {
            helperBitmap.getPixels(currentColumn, 0, 1, i, topMargin, 1, bottomMargin - topMargin);
            if (!Arrays.equals(transparentColumn, currentColumn)) {
                rightMargin = i + 1;
                break;
            }
        }

        // offsetX plus newOffsetX equals leftMargin, so the info holds the crop's top-left corner
        // on the canvas, e.g. margins 15 and 8 give (15, 8).
        float newOffsetX = leftMargin - offsetX;
        float newOffsetY = topMargin - offsetY;

        Bitmap resultBitmap = Bitmap.createBitmap(helperBitmap, leftMargin, topMargin, rightMargin - leftMargin, bottomMargin - topMargin);

        return new StickerRenderResult(resultBitmap, new StickerRenderInfo(offsetX + newOffsetX, offsetY + newOffsetY));
    }

    public static StickerRenderResult renderSticker(Bitmap bitmap, Frame frame) {
        // Without fonts no text can be drawn, so the bitmap is neither copied nor trimmed.
        if (frame.getFontMap().size() > 0) {
            return drawAndTrim(bitmap, frame);
        } else {
            return new StickerRenderResult(bitmap, new StickerRenderInfo(frame.getFrameProperties().getStickerX(), frame.getFrameProperties().getStickerY()));
        }
    }
}
