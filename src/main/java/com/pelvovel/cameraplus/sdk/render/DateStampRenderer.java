/*
 * Renders a text string as white, anti-aliased text into a PNG cropped to the drawn glyphs and
 * stores it with FileDao under "/text-render". The file name comes from the text itself, so the
 * same text always maps to the same file and an existing file is returned instead of drawing
 * again. The cache is checked first on the caller's thread, then again inside a task on a single
 * worker thread before any drawing. Every file handed to the callback is also registered with
 * CacheRepository under id 0 and CacheContent.RENDER.
 */
package com.pelvovel.cameraplus.sdk.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.pelvovel.cameraplus.sdk.cache.CacheContent;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.FileDao;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.font.FontRepository;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DateStampRenderer {
    private FontRepository fontRepository;
    private FileDao fileDao;
    private Executor executor;
    private CacheRepository cacheRepository;

    /**
     * Display density factor used to scale the text size to pixels; for example, a density of 2.0
     * gives a 32 px text size.
     */
    private float density;

    public DateStampRenderer(Context context, CacheRepository cacheRepository, FontRepository fontRepository) {
        this.cacheRepository = cacheRepository;
        this.fontRepository = fontRepository;
        this.fileDao = new FileDao(context, "/text-render");
        // A single thread runs the submitted render tasks one at a time, in the order they were
        // submitted.
        this.executor = Executors.newSingleThreadExecutor();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
    }

    public void render(String text, Callback<File> callback) {
        // URL_SAFE Base64 keeps '/' and '+' out of the file name, and NO_WRAP keeps out line
        // breaks; for example, the text "ab" maps to "YWI=.png".
        String destinationFileName = Base64.encodeToString(text.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP) + ".png";
        File file = fileDao.getFile(destinationFileName);

        // On a cache hit the result is delivered at once on the caller's thread, with no hop to
        // the worker.
        if (file == null) {
            executor.execute(() -> {
                // Checked again because an earlier task on the worker may have created the file
                // after the first check.
                File imageFile = fileDao.getFile(destinationFileName);
                if (imageFile == null) {
                    // If the requested font cannot be loaded, the system sans-serif typeface is
                    // used so the text still renders.
                    fontRepository.loadFont("Arial", fontLoadResource -> {
                        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                        if (fontLoadResource.getStatus() == Resource.Status.SUCCESS) {
                            paint.setTypeface(Typeface.createFromFile(fontLoadResource.getData()));
                        } else {
                            paint.setTypeface(Typeface.SANS_SERIF);
                        }

                        paint.setColor(Color.WHITE);
                        paint.setTextAlign(Paint.Align.LEFT);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setTextSize(16.0f * density);

                        Rect textBounds = new Rect();
                        // The bounds are the tight ink box relative to the baseline origin, so top
                        // is usually negative and left may not be zero.
                        paint.getTextBounds(text, 0, text.length(), textBounds);
                        if (textBounds.isEmpty()) {
                            // Nothing visible to draw, so the callback receives null.
                            callback.onComplete(null);
                            return;
                        }

                        // The bitmap is exactly the size of the ink box; for example, bounds
                        // left=1, top=-12, right=41, bottom=3 give a 40x15 bitmap.
                        Bitmap bmp = Bitmap.createBitmap(textBounds.width(), textBounds.height(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bmp);
                        canvas.drawColor(Color.TRANSPARENT);
                        // Drawing at (-left, -top) moves the ink box to the origin; with the
                        // bounds above, the text is drawn at x=-1 with its baseline at y=12.
                        canvas.drawText(text, -textBounds.left, -textBounds.top, paint);

                        // The file is registered with the cache only when the save succeeds; if it
                        // fails, the callback still runs and receives null.
                        File destinationFile = fileDao.saveFile(bmp, Bitmap.CompressFormat.PNG, 100, destinationFileName);
                        if (destinationFile != null) {
                            cacheRepository.addOrUpdateCache(0, CacheContent.RENDER, destinationFile.getPath(), null);
                        }
                        callback.onComplete(destinationFile);
                    });
                } else {
                    cacheRepository.addOrUpdateCache(0, CacheContent.RENDER, imageFile.getPath(), null);
                    callback.onComplete(imageFile);
                }
            });
        } else {
            cacheRepository.addOrUpdateCache(0, CacheContent.RENDER, file.getPath(), null);
            callback.onComplete(file);
        }
    }

}
