/*
 * Decides for each FrameRenderTask whether the caches already hold everything it needs and, if
 * not, queues it and hands it to a FrameRenderTaskConsumer. The two LinkedList queues are read and
 * changed only inside jobs on the single executor thread; consumers report from their own threads,
 * and onConsumerComplete posts back onto that thread before dispatching. A task's listeners are
 * notified on the caller's thread, this executor's thread or a consumer's thread, depending on
 * where the task was answered.
 */
package com.pelvovel.cameraplus.sdk.render;

import com.pelvovel.cameraplus.sdk.render.sticker.StickerCacheRepository;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;
import com.pelvovel.cameraplus.sdk.render.thumbnail.ThumbnailCacheRepository;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Process the rendering of a frame into target orientations
 *
 * Requests whose results are already cached are answered at once. Others are put into a high
 * priority queue or a normal queue on a single worker thread and dispatched to one of 3
 * consumers that do the actual rendering, high priority tasks first.
 *
 * A task goes to the consumer that is currently rendering the same frame, if any; otherwise to
 * the first consumer without pending tasks. If no consumer is available, the task stays queued
 * until a consumer reports that it has no more tasks.
 */
public class FrameRenderer {
    /**
     * Fixed at 3; both searches scan them in array order, so earlier consumers win ties.
     */
    private FrameRenderTaskConsumer[] consumers;

    private FrameCacheRepository frameCacheRepository;
    private ThumbnailCacheRepository thumbnailCacheRepository;
    private StickerCacheRepository stickerCacheRepository;

    private Queue<FrameRenderTask> highPriorityQueue;
    private Queue<FrameRenderTask> normalQueue;

    /**
     * The only thread that touches the queues, which have no synchronization of their own.
     */
    private Executor executor;

    public FrameRenderer(FrameCacheRepository frameCacheRepository,
            ThumbnailCacheRepository thumbnailCacheRepository,
            StickerCacheRepository stickerCacheRepository) {
        this.frameCacheRepository = frameCacheRepository;
        this.thumbnailCacheRepository = thumbnailCacheRepository;
        this.stickerCacheRepository = stickerCacheRepository;

        this.executor = Executors.newSingleThreadExecutor();

        normalQueue = new LinkedList<>();
        highPriorityQueue = new LinkedList<>();

        consumers = new FrameRenderTaskConsumer[3];
        for (int i = 0; i < consumers.length; ++i) {
            consumers[i] = new FrameRenderTaskConsumer(frameCacheRepository,
                    thumbnailCacheRepository, stickerCacheRepository,
                    (taskCount) -> onConsumerComplete(taskCount));
        }
    }

    /**
     * Moves at most one task per call. The head is only peeked and is removed once a consumer
     * takes it, so a task with no free consumer stays at the head and holds back the tasks behind
     * it, and normal tasks wait while any high priority task is queued.
     */
    private void dispatchNextTask() {
        FrameRenderTask task = highPriorityQueue.peek();
        if (task == null) {
            task = normalQueue.peek();
        }

        if (task != null) {
            FrameRenderTaskConsumer appropriateConsumer = null;
            // find the consumer that is currently processing the same frame and add task to it
            for (FrameRenderTaskConsumer consumer : consumers) {
                FrameRenderTask currentTask = consumer.getCurrentTask();
                if (currentTask != null
                        && currentTask.getFrame().getId().equals(task.getFrame().getId())) {
                    appropriateConsumer = consumer;
                    break;
                }
            }

            if (appropriateConsumer == null) {
                // Otherwise the first consumer with nothing pending is taken: with counts 1, 2 and
                // 0 the third gets the task, and with all counts above 0 nothing is dispatched.
                for (FrameRenderTaskConsumer consumer : consumers) {
                    if (consumer.getTaskCount() == 0) {
                        appropriateConsumer = consumer;
                        break;
                    }
                }
            }

            if (appropriateConsumer != null) {
                // The priority flag tells which queue the peeked task came from, matching how add
                // chose the queue.
                if (task.isHighPriority()) {
                    highPriorityQueue.poll();
                }
                else {
                    normalQueue.poll();
                }

                appropriateConsumer.add(task);
            }
        }
    }

    /**
     * Runs on the reporting consumer's thread. Only a drained consumer triggers a dispatch, and
     * each dispatch moves one task, so a consumer gets one new task each time it runs out of work.
     */
    private void onConsumerComplete(int inProgressTaskCount) {
        if (inProgressTaskCount == 0) {
            executor.execute(() -> dispatchNextTask());
        }
    }

    public void add(FrameRenderTask task) {
        String frameResultPath = frameCacheRepository.getRenderedImageCachePath(
                task.getFrame(), task.getOrientation(), task.isLandscapePhoto());
        String stickerResultPath = stickerCacheRepository.getStickerCachePath(task.getFrame());
        StickerRenderInfo stickerRenderInfo = stickerCacheRepository.getStickerRenderInfo(
                task.getFrame());
        String thumbnailResultPath = thumbnailCacheRepository.getThumbnailCachePath(
                task.getFrame().getFrameInfo().getId(), task.getOrientation());

        // Needs work if a requested thumbnail is missing, the image has no rendered cache, or the
        // sticker lacks its path or its info; otherwise the task is answered at once on the
        // caller's thread.
        if ((task.shouldGenerateThumbnail() && thumbnailResultPath == null)
                || ((task.getFrame().getImageFile() != null && frameResultPath == null))
                || ((task.getFrame().getStickerFile() != null
                && (stickerResultPath == null || stickerRenderInfo == null)))) {
            executor.execute(() -> {
                // Checked again on the executor thread because tasks dispatched earlier may have
                // saved these renders since the first check.
                String cachedFramePath = frameCacheRepository.getRenderedImageCachePath(
                        task.getFrame(), task.getOrientation(), task.isLandscapePhoto());
                String cachedStickerPath = stickerCacheRepository.getStickerCachePath(
                        task.getFrame());
                StickerRenderInfo cachedStickerInfo = stickerCacheRepository.getStickerRenderInfo(
                        task.getFrame());
                String cachedThumbnailPath = thumbnailCacheRepository.getThumbnailCachePath(
                        task.getFrame().getFrameInfo().getId(), task.getOrientation());

                if ((task.shouldGenerateThumbnail() && cachedThumbnailPath == null)
                        || ((task.getFrame().getImageFile() != null && cachedFramePath == null))
                        || ((task.getFrame().getStickerFile() != null
                        && (cachedStickerPath == null || cachedStickerInfo == null)))) {
                    if (task.isHighPriority()) {
                        highPriorityQueue.add(task);
                    }
                    else {
                        normalQueue.add(task);
                    }

                    dispatchNextTask();
                }
                else {
                    FrameRenderResult taskResult = new FrameRenderResult(task,
                            true, cachedFramePath, cachedStickerPath, cachedStickerInfo,
                            cachedThumbnailPath, null);
                    task.notifyResult(taskResult);
                }
            });
        }
        else {
            FrameRenderResult taskResult = new FrameRenderResult(task,
                    true, frameResultPath, stickerResultPath, stickerRenderInfo,
                    thumbnailResultPath, null);
            task.notifyResult(taskResult);
        }
    }
}
