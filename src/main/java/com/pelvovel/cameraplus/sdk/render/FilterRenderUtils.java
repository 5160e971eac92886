/*
 * Static helpers that paint a frame's configured texts onto a copy of a bitmap, turn a rendered
 * frame bitmap to suit the current screen orientation, and test whether a bitmap's memory can hold
 * a decoded image file. createBitmapWithText copies the source and calls drawText for each text
 * that has a font file. drawText sets the size, either shrinking to fit the box or cutting the
 * text short with an ellipsis, and then draws the text twice: once filled and once as an outline,
 * each time with the same shadow. renderIntoOrientation chooses between rotating, scaling, turning
 * 180 degrees or plainly copying, based on the frame's orientation, the screen orientation and
 * whether the photo is landscape.
 */
package com.pelvovel.cameraplus.sdk.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.frameproperties.HorizontalAlignment;
import com.pelvovel.cameraplus.sdk.frameproperties.Orientation;
import com.pelvovel.cameraplus.sdk.frameproperties.TextProperties;
import com.pelvovel.cameraplus.sdk.frameproperties.VerticalAlignment;

import java.io.File;

import timber.log.Timber;

public class FilterRenderUtils {
    /**
     * Configs not listed here fall back to 1 byte per pixel.
     */
    private static int getBytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ARGB_8888) {
            return 4;
        } else if (config == Bitmap.Config.RGB_565) {
            return 2;
        } else if (config == Bitmap.Config.ARGB_4444) {
            return 2;
        } else if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        }
        return 1;
    }

    /**
     * The input has no leading '#'. A 3- or 4-character shorthand is expanded by doubling each
     * character, for example "f0a" becomes "#ff00aa" and "f0a8" becomes "#ff00aa88", which
     * parseColor reads as AARRGGBB. Any other length is passed through unchanged after the '#'. A
     * value parseColor rejects is logged and yields black.
     */
    private static int parseHexColor(String hexColor) {
        StringBuilder colorBuilder = new StringBuilder();
        colorBuilder.append("#");

        if (hexColor.length() == 3) {
            colorBuilder.append(hexColor.charAt(0));
            colorBuilder.append(hexColor.charAt(0));
            colorBuilder.append(hexColor.charAt(1));
            colorBuilder.append(hexColor.charAt(1));
            colorBuilder.append(hexColor.charAt(2));
            colorBuilder.append(hexColor.charAt(2));
        } else if (hexColor.length() == 4) {
            colorBuilder.append(hexColor.charAt(0));
            colorBuilder.append(hexColor.charAt(0));
            colorBuilder.append(hexColor.charAt(1));
            colorBuilder.append(hexColor.charAt(1));
            colorBuilder.append(hexColor.charAt(2));
            colorBuilder.append(hexColor.charAt(2));
            colorBuilder.append(hexColor.charAt(3));
            colorBuilder.append(hexColor.charAt(3));
        } else {
            colorBuilder.append(hexColor);
        }

        try {
            return Color.parseColor(colorBuilder.toString());
        } catch (Exception e) {
            Timber.e(e);
            return Color.BLACK;
        }
    }

    /**
     * Alpha is expected in 0..1 and is written as two hex digits in front of the colour; for
     * example, 0.5 gives (int)127.5 = 127 = "7F", so "f0a" becomes "#7Fff00aa". An alpha outside
     * 0..1 gives a prefix that is not two digits, so parsing fails and black is returned.
     */
    private static int parseHexColorWithAlpha(String hexColor, float alpha) {
        StringBuilder colorBuilder = new StringBuilder();
        colorBuilder.append("#");
        colorBuilder.append(String.format("%02X", (int) (alpha * 255.0f)));

        if (hexColor.length() == 3) {
            colorBuilder.append(hexColor.charAt(0));
            colorBuilder.append(hexColor.charAt(0));
            colorBuilder.append(hexColor.charAt(1));
            colorBuilder.append(hexColor.charAt(1));
            colorBuilder.append(hexColor.charAt(2));
            colorBuilder.append(hexColor.charAt(2));
        } else {
            colorBuilder.append(hexColor);
        }

        try {
            return Color.parseColor(colorBuilder.toString());
        } catch (Exception e) {
            Timber.e(e);
            return Color.BLACK;
        }
    }

    /**
     * Only the file's header is decoded (inJustDecodeBounds), so no pixel memory is allocated. The
     * needed size uses the target bitmap's config; for example, a 1000x800 file checked against an
     * ARGB_8888 bitmap needs 3,200,000 bytes.
     */
    public static boolean canReuseBuffer(Bitmap bitmap, String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int width = options.outWidth;
        int height = options.outHeight;
        return bitmap.getAllocationByteCount() >= width * height * getBytesPerPixel(bitmap.getConfig());
    }

    /**
     * Text is drawn on a new bitmap of the same size and config, so the input bitmap is left
     * unchanged. Texts are drawn only when the frame has fonts and no sticker file. A text is
     * skipped when it is null, its font is not in the map, or the font file does not exist.
     */
    public static Bitmap createBitmapWithText(Bitmap bitmap, Frame frame) {
        Bitmap workBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(workBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);
        if (frame.getFontMap().size() > 0 && frame.getStickerFile() == null) {
            for (TextProperties textProperties : frame.getFrameTexts()) {
                if (textProperties.getText() != null && frame.getFontMap().containsKey(textProperties.getFont())) {
                    File file = frame.getFontMap().get(textProperties.getFont());
                    if (file.exists()) {
                        drawText(canvas, textProperties, file);
                    }
                }
            }
        }
        return workBitmap;
    }

    public static void drawText(Canvas canvas, TextProperties textProperties, File file) {
        // A size of zero or less draws nothing at all.
        float size = textProperties.getSize();
        if (size > 0) {
            String text = textProperties.getText();
            float x = textProperties.getX();
            float y = textProperties.getY();
            float minSize = textProperties.getMinimumSize();
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(Typeface.createFromFile(file));
            paint.setColor(parseHexColor(textProperties.getColor()));
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setStyle(Paint.Style.FILL);
            // setShadowLayer with a radius of 0 removes the shadow, so a blur of 0 is raised to 1
            // to keep the shadow visible.
            paint.setShadowLayer(textProperties.getShadowBlur() == 0 ? textProperties.getShadowBlur() + 1 : textProperties.getShadowBlur(),
                    textProperties.getShadowOffsetX(),
                    textProperties.getShadowOffsetY(),
                    parseHexColorWithAlpha(textProperties.getShadowColor(), textProperties.getShadowOpacity()));
            paint.setTextSize(size);
            float textWidth = paint.measureText(text);
            // A minimum size above zero turns on fit-to-box. The box count is the ceiling of
            // textWidth/boxWidth. Example: width 250, box 100, size 40. With line breaks the
            // available length is 300, and fitSize 48 is larger than 40, so the size stays 40.
            // Without line breaks the length is 100, so fitSize is 16, which a minimum of 20
            // raises to 20.
            if (minSize > 0) {
                float boxWidth = textProperties.getLength();
                float boxNum = (float) ((int) (textWidth / boxWidth) + ((textWidth % boxWidth > 0) ? 1 : 0));
                float currentLength = textProperties.hasLineBreak() ? boxWidth * boxNum : boxWidth;
                float fitSize = currentLength * size / textWidth;
                // Only shrink to fit, never grow beyond the configured size
                if (!(fitSize > size)) {
                    size = fitSize;
                }
                if (size < minSize) {
                    size = minSize;
                }
                paint.setTextSize(size);
                textWidth = paint.measureText(text);
            }
            if (!textProperties.hasLineBreak()) {
                // Single line: shrink 1 px at a time until the text fits or reaches the minimum;
                // for example, size 20 with minimum 18 takes at most two steps.
                while (textWidth > textProperties.getLength() && size > minSize) {
                    size = size - 1;
                    if (size < minSize) {
                        size = minSize;
                    }
                    paint.setTextSize(size);
                    textWidth = paint.measureText(text);
                }
                if (textWidth > textProperties.getLength()) {
                    // Each pass removes the previous "...", drops one character and adds "..."
                    // again, so "Hello" becomes "Hell...", then "Hel...", and so on. Once the text
                    // is down to one character, it stays without an ellipsis even if it is still
                    // too wide; for example, "Hi" ends as "H".
                    while (textWidth > textProperties.getLength()) {
                        if (text.endsWith("...")) {
                            text = text.substring(0, text.length() - 3);
                        }
                        if (text.length() == 1) {
                            textWidth = paint.measureText(text);
                            break;
                        }
                        text = text.substring(0, text.length() - 1) + "...";
                        textWidth = paint.measureText(text);
                    }
                }
            } else if (textWidth > textProperties.getLength()) {
                // With line breaks, the width is capped at the box length and becomes the wrap
                // width for StaticLayout below.
                textWidth = textProperties.getLength();
            }
            // x is an anchor point: for "right" it marks the text's right edge and for "center"
            // its middle, so the left edge is moved back by the full or half width. Any other
            // value keeps x as the left edge. Matching ignores case.
            float x2 = x;
            Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
            switch (textProperties.getAlignment().toLowerCase()) {
                case "right":
                    align = Layout.Alignment.ALIGN_OPPOSITE;
                    x2 = x - textWidth;
                    break;
                case "center":
                    align = Layout.Alignment.ALIGN_CENTER;
                    x2 = x - (textWidth / 2.0f);
                    break;
            }
            Rect rect = new Rect();
            paint.getTextBounds(text, 0, text.length(), rect);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // Moves the baseline so the glyphs sit roughly centred on y; for example, ascent -30
            // and descent 8 give (30 - 8)/2 = 11, so the baseline is at y+11.
            float baseOffset = (Math.abs(fontMetrics.ascent) / 2.0f) - (Math.abs(fontMetrics.descent) / 2.0f);
            if(textProperties.hasLineBreak()) {
                StaticLayout staticLayout = new StaticLayout(text, paint, (int) textWidth, align, 1.0f, 0.0f, false);
                canvas.save();
                // Shifting up by half the layout height (integer division, so 41 gives 20) centres
                // the wrapped block on y.
                canvas.translate(x2, y - (staticLayout.getHeight() / 2));
                staticLayout.draw(canvas);
                canvas.restore();
            } else {
                canvas.drawText(text, x2, y + baseOffset, paint);
            }

            // The second pass draws the outline over the fill. A stroke width of 0 means a
            // hairline in Paint, so its colour is set to transparent to keep it from showing.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(textProperties.getStrokeWidth());
            paint.setColor(textProperties.getStrokeWidth() == 0 ? Color.TRANSPARENT : parseHexColor(textProperties.getStrokeColor()));
            // The shadow is set again for the outline pass, so the outline casts the same shadow
            // as the fill.
            paint.setShadowLayer(textProperties.getShadowBlur() == 0 ? textProperties.getShadowBlur() + 1 : textProperties.getShadowBlur(),
                    textProperties.getShadowOffsetX(),
                    textProperties.getShadowOffsetY(),
                    parseHexColorWithAlpha(textProperties.getShadowColor(), textProperties.getShadowOpacity()));
            if(textProperties.hasLineBreak()) {
                StaticLayout staticLayout = new StaticLayout(text, paint, (int) textWidth, align, 1.0f, 0.0f, false);
                canvas.save();
                canvas.translate(x2, y - (staticLayout.getHeight() / 2));
                staticLayout.draw(canvas);
                canvas.restore();
            } else {
                canvas.drawText(text, x2, y + baseOffset, paint);
            }
        }
    }

    /**
     * Always returns a new bitmap from one of three paths: rotate and scale, a transform through
     * createBitmap, or a pixel-moving branch for the mixed frame orientations that remain.
     */
    public static Bitmap renderIntoOrientation(Bitmap bitmap,
                                               Frame frame,
                                               ScreenOrientation orientation,
                                               boolean isLandscapePhoto) {
        Orientation frameOrientation = frame.getFrameProperties().getOrientation();
        HorizontalAlignment horizontalAlignment = frame.getFrameProperties().getHorizontalAlignment();
        VerticalAlignment verticalAlignment = frame.getFrameProperties().getVerticalAlignment();
        Bitmap workBitmap = null;
        // Example: a 1080x1920 bitmap gives scale 1080/1920 = 0.5625, applied after the -90 degree
        // rotation about the centre.
        if (isLandscapePhoto && orientation.isPortrait() && frameOrientation == Orientation.VERTICAL) {
            workBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Canvas canvas = new Canvas(workBitmap);
            Matrix matrix = new Matrix();
            float centerX = (bitmap.getWidth() / 2.0f);
            float centerY = (bitmap.getHeight() / 2.0f);
            float scale = bitmap.getWidth() / (float) bitmap.getHeight();
            matrix.postRotate(-90.0f, centerX, centerY);
            matrix.postScale(scale, scale, centerX, centerY);
            canvas.drawBitmap(bitmap, matrix, null);
        } else if (frameOrientation == Orientation.VERTICAL
                || frameOrientation == Orientation.HORIZONTAL
                || (orientation.isPortrait() && frameOrientation == Orientation.VERTICAL_HORIZONTAL)
                || (!orientation.isPortrait() && frameOrientation == Orientation.HORIZONTAL_VERTICAL)) {
            // Reached only for a reverse-landscape screen, since the outer test admits
            // HORIZONTAL_VERTICAL only off portrait; the image is turned 180 degrees with
            // filtering.
            if (orientation == ScreenOrientation.REVERSE_LANDSCAPE
                    && (frameOrientation == Orientation.HORIZONTAL
                    || frameOrientation == Orientation.HORIZONTAL_VERTICAL)) {
                Matrix matrix = new Matrix();
                matrix.postRotate(180);
                workBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } else if (isLandscapePhoto
                    && orientation.isPortrait()
                    && frameOrientation == Orientation.VERTICAL_HORIZONTAL) {
                // No rotation here; the scale is squared, so 1080x1920 gives 0.5625 squared, about
                // 0.316, applied about the centre.
                workBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                Canvas canvas = new Canvas(workBitmap);
                Matrix matrix = new Matrix();
                float scale = bitmap.getWidth() / (float) bitmap.getHeight();
                scale = scale * scale;
                matrix.postScale(scale, scale, (bitmap.getWidth() / 2.0f), (bitmap.getHeight() / 2.0f));
                canvas.drawBitmap(bitmap, matrix, null);
            } else {
                // With no matrix, createBitmap may return the source object itself rather than a
                // copy.
                workBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
        } else {
            // Covers the combinations the earlier tests did not catch, such as VERTICAL_HORIZONTAL
            // on a landscape screen or HORIZONTAL_VERTICAL on a portrait one.
            workBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Canvas canvas = new Canvas(workBitmap);
            Matrix matrix = new Matrix();
            int dx = 0;
            int dy = 0;
            // The image is rotated -90 degrees about (w/2, w/2) using integer division, then moved
            // by the alignment offsets. Example: w=1080, h=1920 gives dx -420 for CENTER or -840
            // for RIGHT, and dy 420 for MIDDLE or 840 for BOTTOM.
            if (frameOrientation == Orientation.HORIZONTAL_VERTICAL) {
                matrix.postRotate(-90.0f, (bitmap.getWidth() / 2), (bitmap.getWidth() / 2));
                if (horizontalAlignment == HorizontalAlignment.CENTER) {
                    dx = (bitmap.getWidth() - bitmap.getHeight()) / 2;
                } else if (horizontalAlignment == HorizontalAlignment.RIGHT) {
                    dx = bitmap.getWidth() - bitmap.getHeight();
                }
                if (verticalAlignment == VerticalAlignment.MIDDLE) {
                    dy = (bitmap.getHeight() - bitmap.getWidth()) / 2;
                } else if (verticalAlignment == VerticalAlignment.BOTTOM) {
                    dy = bitmap.getHeight() - bitmap.getWidth();
                }
            } else {
                // On reverse landscape the axes swap: horizontal alignment sets dy and vertical
                // alignment sets dx after a -90 degree rotation. Any other screen orientation
                // rotates +90 degrees instead.
                if (orientation == ScreenOrientation.REVERSE_LANDSCAPE) {
                    matrix.postRotate(-90.0f, (bitmap.getWidth() / 2), (bitmap.getWidth() / 2));
                    if (horizontalAlignment == HorizontalAlignment.LEFT) {
                        dy = bitmap.getHeight() - bitmap.getWidth();
                    } else if (horizontalAlignment == HorizontalAlignment.CENTER) {
                        dy = (bitmap.getHeight() - bitmap.getWidth()) / 2;
                    }
                    if (verticalAlignment == VerticalAlignment.MIDDLE) {
                        dx = (bitmap.getWidth() - bitmap.getHeight()) / 2;
                    } else if (verticalAlignment == VerticalAlignment.BOTTOM) {
                        dx = bitmap.getWidth() - bitmap.getHeight();
                    }
                } else {
                    matrix.postRotate(90.0f, (bitmap.getWidth() / 2), (bitmap.getWidth() / 2));
                    if (horizontalAlignment == HorizontalAlignment.CENTER) {
                        dy = (bitmap.getHeight() - bitmap.getWidth()) / 2;
                    } else if (horizontalAlignment == HorizontalAlignment.RIGHT) {
                        dy = bitmap.getHeight() - bitmap.getWidth();
                    }
                    if (verticalAlignment == VerticalAlignment.MIDDLE) {
                        dx = (bitmap.getHeight() - bitmap.getWidth()) / 2;
                    } else if (verticalAlignment == VerticalAlignment.BOTTOM) {
                        dx = bitmap.getHeight() - bitmap.getWidth();
                    }
                }
            }
            // Applied after the rotation, so dx and dy are measured in output pixels.
            matrix.postTranslate(dx, dy);
            // An extra scale about the centre by w/h, the same factor as the first branch.
            if (isLandscapePhoto && orientation.isPortrait()) {
                float scale = bitmap.getWidth() / (float) bitmap.getHeight();
                matrix.postScale(scale, scale, (bitmap.getWidth() / 2.0f), (bitmap.getHeight() / 2.0f));
            }

            canvas.drawBitmap(bitmap, matrix, null);
        }
        return workBitmap;
    }
}
