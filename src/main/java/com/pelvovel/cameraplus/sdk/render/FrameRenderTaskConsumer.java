/*
 * Renders frames on a private single-thread executor: add counts a task and queues it, and
 * renderTask either reuses cached renders or builds the full image, sticker, oriented render and
 * thumbnail, saving each through the cache repositories. taskCount and currentTask are the state a
 * dispatcher reads to pick this consumer. The count drops only once a task's work is over, and the
 * completion listener hears the new count before the task's own listeners get the
 * FrameRenderResult. Image decoding shares one reusable bitmap buffer that only the executor
 * thread touches.
 */
package com.pelvovel.cameraplus.sdk.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.frameproperties.Orientation;
import com.pelvovel.cameraplus.sdk.frameproperties.TextProperties;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerCacheRepository;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderResult;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderer;
import com.pelvovel.cameraplus.sdk.render.thumbnail.ThumbnailCacheRepository;
import com.pelvovel.cameraplus.sdk.render.thumbnail.ThumbnailRenderer;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class FrameRenderTaskConsumer {
    /**
     * Buffer handed to BitmapFactory as inBitmap; it is read and replaced only by decodeBitmap,
     * which runs only on this consumer's executor thread, so just one thread ever touches it.
     */
    private Bitmap reusableBitmap;
    private FrameCacheRepository frameCacheRepository;
    private ThumbnailCacheRepository thumbnailCacheRepository;
    private StickerCacheRepository stickerCacheRepository;
    private Executor executor;
    private OnCompleteListener onCompleteListener;

    /**
     * Tasks added but not yet finished, including ones still waiting in the executor; add raises
     * it before queueing and renderTask lowers it exactly once per task, cancelled or not.
     */
    private AtomicInteger taskCount;
    /**
     * The task now rendering, or null between tasks and for cancelled ones; it is set before the
     * cache lookups and cleared before any listener runs.
     */
    private FrameRenderTask currentTask;

    public FrameRenderTaskConsumer(FrameCacheRepository frameCacheRepository,
            ThumbnailCacheRepository thumbnailCacheRepository,
            StickerCacheRepository stickerCacheRepository,
            OnCompleteListener onCompleteListener) {
        this.frameCacheRepository = frameCacheRepository;
        this.thumbnailCacheRepository = thumbnailCacheRepository;
        this.stickerCacheRepository = stickerCacheRepository;
        this.onCompleteListener = onCompleteListener;

        // One thread per consumer, so its tasks run one at a time in the order they were added.
        this.executor = Executors.newSingleThreadExecutor();

        this.taskCount = new AtomicInteger();
    }

    /**
     * Decodes the source image, passes it with the frame through
     * FilterRenderUtils.createBitmapWithText, and turns the result 90 degrees for HORIZONTAL and
     * HORIZONTAL_VERTICAL orientations; returns null when the file cannot be decoded.
     */
    private Bitmap renderFrameImage(Frame frame) {
        Bitmap frameImage = decodeBitmap(frame.getImageFile().getPath());
        Bitmap resultBitmap = null;

        if (frameImage != null) {
            resultBitmap = FilterRenderUtils.createBitmapWithText(frameImage, frame);

            Orientation orientation = frame.getFrameProperties().getOrientation();
            if (orientation == Orientation.HORIZONTAL
                    || orientation == Orientation.HORIZONTAL_VERTICAL) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                // Rotating a w x h bitmap by 90 degrees swaps its sides, so 1200 x 800 comes out
                // as 800 x 1200.
                resultBitmap = Bitmap.createBitmap(
                        resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(),
                        matrix, false);
            }
        }

        return resultBitmap;
    }

    /**
     * Sets inMutable because a bitmap can serve as a later inBitmap only if it is mutable. When
     * canReuseBuffer allows, the pixels go into reusableBitmap's memory, so a bitmap returned by
     * an earlier call can be overwritten by a later one; otherwise the fresh result, or null if
     * decoding failed, becomes the new buffer.
     */
    private Bitmap decodeBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;

        Bitmap result;

        if (reusableBitmap != null && FilterRenderUtils.canReuseBuffer(reusableBitmap, path)) {
            options.inBitmap = reusableBitmap;
            result = BitmapFactory.decodeFile(path, options);
        }
        else {
            result = BitmapFactory.decodeFile(path, options);
            reusableBitmap = result;
        }

        return result;
    }

    /**
     * Runs on the executor thread, one task at a time. A cached branch reuses saved renders;
     * otherwise the render branch builds what is missing, and result becomes true only if a
     * sticker or an image was rendered.
     */
    private void renderTask(FrameRenderTask task) {
        if (!task.isCancelled()) {
            currentTask = task;

            Frame frame = task.getFrame();
            ScreenOrientation targetOrientation = task.getOrientation();
            boolean isLandscapePhoto = task.isLandscapePhoto();

            // Each lookup gives null when nothing is cached; these values go into the
            // FrameRenderResult unchanged unless a render below replaces them.
            String frameResultPath = frameCacheRepository.getRenderedImageCachePath(
                    frame, targetOrientation, isLandscapePhoto);
            String stickerResultPath = stickerCacheRepository.getStickerCachePath(frame);
            StickerRenderInfo stickerRenderInfo = stickerCacheRepository.getStickerRenderInfo(frame);
            String thumbnailResultPath = thumbnailCacheRepository.getThumbnailCachePath(
                    frame.getFrameInfo().getId(), targetOrientation);

            boolean result = false;

            String exceptionMessage = null;

            // Cached branch: every file the frame has already has a render (an image needs
            // frameResultPath, a sticker needs both path and info). A frame with neither file also
            // lands here and reports success with null paths.
            if (((frame.getImageFile() == null)
                    || (frame.getImageFile() != null && frameResultPath != null))
                    && ((frame.getStickerFile() == null)
                    || (frame.getStickerFile() != null && stickerResultPath != null
                    && stickerRenderInfo != null))) {

                Timber.v("Frame %s rendered cache available for orientation %s",
                        frame.getId(), targetOrientation);

                result = true;

                // A missing thumbnail alone does not force a re-render; it is made from the cached
                // render instead.
                if (task.shouldGenerateThumbnail() && thumbnailResultPath == null) {
                    Bitmap renderedFrame = null;

                    // The sticker render is preferred as the thumbnail source; the oriented frame
                    // render is used only when no sticker is cached.
                    if (stickerResultPath != null) {
                        renderedFrame = decodeBitmap(stickerResultPath);
                    }
                    else {
                        renderedFrame = decodeBitmap(frameResultPath);
                    }

                    if (renderedFrame != null) {
                        Bitmap thumbnail = ThumbnailRenderer.renderThumbnail(renderedFrame);
                        thumbnailResultPath = thumbnailCacheRepository.saveThumbnailRender(
                                thumbnail, frame.getFrameInfo().getId(), targetOrientation);
                    }
                }
            }
            else { // a cached render is missing --> need to render
                    // Timed from here, so both logged durations include decoding, and the frame
                    // image duration also includes any sticker render done before it.
                    long renderStartTime = System.currentTimeMillis();

                Bitmap frameImage = null;
                Bitmap frameSticker = null;

                // The full image, the output of renderFrameImage, is cached per frame apart from
                // the oriented render, so a task for another orientation of the same frame can
                // decode it instead of rebuilding it.
                String fullResultPath = frameCacheRepository.getFullImageCachePath(frame);
                if (fullResultPath == null) {
                    if (frame.getImageFile() != null) {
                        frameImage = renderFrameImage(frame);
                        frameCacheRepository.saveFullImage(frameImage, frame);
                    }
                }
                else {
                    frameImage = decodeBitmap(fullResultPath);
                }

                if (frame.getStickerFile() != null) {
                    // Decoded straight with BitmapFactory rather than decodeBitmap, so the sticker
                    // never shares the reusable buffer that may hold frameImage.
                    frameSticker = BitmapFactory.decodeFile(frame.getStickerFile().getPath());
                }

                // Checked after the slow decoding so a task cancelled meanwhile skips rendering; a
                // full image saved above stays cached.
                if (!task.isCancelled()) {
                    if (frameSticker != null) {
                        // Joins visible texts for the log: visible texts A and B build "A, B, ",
                        // then the last two characters are cut to leave "A, B"; with no visible
                        // text the builder stays empty and nothing is cut.
                        StringBuilder allText = new StringBuilder();
                        for (TextProperties tp : frame.getFrameTexts()) {
                            if (tp.isVisible()) {
                                allText.append(tp.getText()).append(", ");
                            }
                        }
                        if (allText.length() > 1) {
                            allText.delete(allText.length() - 2, allText.length());
                        }
                        String frameDescription = String.format("(%s, %s, [%s])",
                                frame.getId(), frame.getFrameInfo().getName(), allText.toString());

                        Timber.v("Frame sticker %s starting to render for orientation %s",
                                frameDescription, targetOrientation);

                        StickerRenderResult stickerRenderResult = StickerRenderer.renderSticker(
                                frameSticker, frame);
                        // The new sticker info and path replace the cached lookups, so the result
                        // reports what was just saved.
                        stickerRenderInfo = stickerRenderResult.getRenderInfo();
                        stickerResultPath = stickerCacheRepository.saveStickerRender(
                                stickerRenderResult.getResultBitmap(), frame);
                        stickerCacheRepository.saveStickerRenderInfo(frame, stickerRenderInfo);

                        long renderDuration = System.currentTimeMillis() - renderStartTime;

                        Timber.v("Frame sticker %s rendered for orientation %s in %d milliseconds",
                                frameDescription, targetOrientation, renderDuration);

                        // The sticker render makes the thumbnail first; once thumbnailResultPath
                        // is set, the frame image block below skips its own thumbnail.
                        if (task.shouldGenerateThumbnail() && thumbnailResultPath == null) {
                            Bitmap thumbnail = ThumbnailRenderer.renderThumbnail(
                                    stickerRenderResult.getResultBitmap());
                            thumbnailResultPath = thumbnailCacheRepository.saveThumbnailRender(
                                    thumbnail, frame.getFrameInfo().getId(), targetOrientation);
                        }

                        result = true;
                    }

                    if (frameImage != null) {
                        StringBuilder allText = new StringBuilder();
                        for (TextProperties tp : frame.getFrameTexts()) {
                            if (tp.isVisible()) {
                                allText.append(tp.getText()).append(", ");
                            }
                        }
                        if (allText.length() > 1) {
                            allText.delete(allText.length() - 2, allText.length());
                        }
                        String frameDescription = String.format("(%s, %s, [%s])",
                                frame.getId(), frame.getFrameInfo().getName(), allText.toString());

                        Timber.v("Frame %s starting to render for orientation %s",
                                frameDescription, targetOrientation);

                        // Builds the render for targetOrientation and isLandscapePhoto from the
                        // full image, and frameResultPath becomes the path it was saved to.
                        Bitmap resultBitmap = FilterRenderUtils.renderIntoOrientation(
                                frameImage, frame, targetOrientation, isLandscapePhoto);
                        frameResultPath = frameCacheRepository.saveRenderedImage(
                                resultBitmap, frame, targetOrientation, isLandscapePhoto);

                        long renderDuration = System.currentTimeMillis() - renderStartTime;

                        Timber.v("Frame %s rendered for orientation %s in %d milliseconds",
                                frameDescription, targetOrientation, renderDuration);

                        if (task.shouldGenerateThumbnail() && thumbnailResultPath == null) {
                            Bitmap thumbnail = ThumbnailRenderer.renderThumbnail(resultBitmap);
                            thumbnailResultPath = thumbnailCacheRepository.saveThumbnailRender(
                                    thumbnail, frame.getFrameInfo().getId(), targetOrientation);
                        }

                        result = true;
                    }

                    // Neither source could be loaded, so result stays false and the message is
                    // carried in the result.
                    if (frameImage == null && frameSticker == null) {
                        exceptionMessage = String.format("Frame %s has null frameImage and sticker",
                                frame.getId());
                        Timber.v(exceptionMessage);
                    }
                }
                else {
                    exceptionMessage = String.format("Frame %s render task has been cancelled",
                            frame.getId());
                    Timber.v(exceptionMessage);
                }
            }

            FrameRenderResult taskResult = new FrameRenderResult(task, result, frameResultPath,
                    stickerResultPath, stickerRenderInfo, thumbnailResultPath, exceptionMessage);

            // Cleared and counted down before notifying, so a dispatcher reacting to the listener
            // already sees this consumer as idle and no longer on this frame.
            currentTask = null;

            if (onCompleteListener != null) {
                onCompleteListener.onComplete(taskCount.decrementAndGet());
            }

            task.notifyResult(taskResult);
        }
        else if (onCompleteListener != null) {
            // A cancelled task was counted when it was added, so the count still goes down and
            // this consumer can take new work. The task's listeners hear nothing (see notifyResult).
            onCompleteListener.onComplete(taskCount.decrementAndGet());
        }
    }

    /**
     * Counts the task before queueing it, so getTaskCount cannot read zero while this task is
     * waiting or running.
     */
    public void add(FrameRenderTask task) {
        taskCount.incrementAndGet();
        executor.execute(() -> renderTask(task));
    }

    public FrameRenderTask getCurrentTask() {
        return currentTask;
    }

    public int getTaskCount() {
        return taskCount.get();
    }

    /**
     * Called on the consumer's executor thread after each task, cancelled ones included, with the
     * number of tasks still pending on this consumer.
     */
    public interface OnCompleteListener {
        void onComplete(int inProgressTaskCount);
    }
}
