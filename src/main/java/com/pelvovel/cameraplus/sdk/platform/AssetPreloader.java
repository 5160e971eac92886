/*
 * Walks the current checkin's frames in order, global frames first and then each point of
 * interest's frames, and fetches each one ahead of use. AR frames go through the AR asset
 * repository; other frames are loaded and then rendered so their assets land in the caches. Each
 * step runs on a private single-thread executor and queues the next only from the previous frame's
 * completion callback, so frames are fetched one after another. Nothing runs until resume() sets
 * the active flag. Active time is summed across pauses and posted once as a download-duration
 * event.
 */
package com.pelvovel.cameraplus.sdk.platform;

import com.pelvovel.cameraplus.sdk.ar.ARAssetRepository;
import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.FrameLoader;
import com.pelvovel.cameraplus.sdk.render.FrameRenderTask;
import com.pelvovel.cameraplus.sdk.render.FrameRenderer;
import com.pelvovel.cameraplus.sdk.userevent.AssetDownloadDurationEvent;
import com.pelvovel.cameraplus.sdk.userevent.UserEventReporter;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * {@link AssetPreloader} keeps track of how long is spent pre-rendering assets for the duration
 * metric.
 *
 */
public class AssetPreloader {

    /**
     * Starts false, so a new preloader does no work until resume() is called; read and written
     * under the instance lock.
     */
    private boolean active;

    /**
     * Single thread, so queued steps and the cursor reset in startPreloading run one at a time in
     * submission order.
     */
    private Executor executor;
    private FrameLoader frameLoader;
    private FrameRenderer frameRenderer;
    private ARAssetRepository arAssetRepository;
    private UserEventReporter uploader;
    private Checkin checkin;

    /**
     * Cursor into the checkin: frameIndex over the global frame list, then poiIndex and
     * frameInPoiIndex over the points of interest; all three return to zero when a new checkin
     * arrives.
     */
    private int frameIndex;
    private int poiIndex;
    private int frameInPoiIndex;
    /**
     * Milliseconds of active time already banked by pause(); lastStartTime marks when the current
     * active span began, and 0 means no checkin has been received yet.
     */
    private long cumulativeDuration;
    private long lastStartTime;
    /**
     * Set once the duration event is sent, so the metric is posted at most once per preloader,
     * even across later checkins.
     */
    private boolean metricPosted;
    /**
     * True while a step is queued or a frame is loading or rendering, so only one chain runs.
     */
    private boolean running;

    /**
     * The checkin stays null until startPreloading supplies one, so preloadNext does nothing
     * before that.
     */
    AssetPreloader(FrameLoader frameLoader,
                   FrameRenderer frameRenderer,
                   ARAssetRepository arAssetRepository,
                   UserEventReporter uploader) {
        this.frameLoader = frameLoader;
        this.frameRenderer = frameRenderer;
        this.arAssetRepository = arAssetRepository;
        this.uploader = uploader;
        executor = Executors.newSingleThreadExecutor();
    }

    private synchronized void preloadNext() {
        if (active && checkin != null) {
            // Marked busy before queueing so startIfIdle cannot start a second chain while this
            // step waits on the executor.
            running = true;
            executor.execute(() -> {
                FrameInfo frameInfo = null;

                // Example: two global frames, point A with one frame and point B with none give
                // steps g0, g1, A0; then A and B are each skipped with a re-queued step, and the
                // next step finds no frame and ends the chain.
                if (frameIndex < checkin.getGlobalFrameInfoList().size()) {
                    frameInfo = checkin.getGlobalFrameInfoList().get(frameIndex);
                    frameIndex++;
                } else if (poiIndex < checkin.getPois().size()) {
                    PointOfInterest poi = checkin.getPois().get(poiIndex);
                    if (frameInPoiIndex < poi.getFrameInfoList().size()) {
                        frameInfo = poi.getFrameInfoList().get(frameInPoiIndex);
                        frameInPoiIndex++;
                    } else {
                        // Point exhausted: move to the next one and queue a fresh step, so each
                        // step does a single lookup.
                        poiIndex++;
                        frameInPoiIndex = 0;
                        preloadNext();
                        return;
                    }
                }

                if (frameInfo != null) {
                    int frameId = frameInfo.getId();
                    String frameName = frameInfo.getName();
                    Timber.d("Preloading frame {%d, %s}", frameId, frameName);

                    // Both branches call preloadNext from their completion callbacks on success or
                    // failure, so one bad frame never halts the chain.
                    if (frameInfo.getFrameType().equals("deep_ar")) {
                        // load ar asset to prefetch them
                        arAssetRepository.loadScene(frameInfo, false, resource -> {
                            if (resource.getStatus() == Resource.Status.SUCCESS) {
                                Timber.d("Preloading ar assets success for frame {%d, %s}", frameId, frameName);
                            } else {
                                Timber.d("Preloading error for ar frame {%d, %s} %s", frameId, frameName, resource.getMessage());
                            }

                            preloadNext();
                        });
                    } else {
                        // load frame to prefetch assets
                        frameLoader.loadFrame(frameInfo, frame -> {
                            if (frame != null) {
                                Timber.d("Preloading assets success for frame {%d, %s}", frameId, frameName);

                                // render frame to cache assets in memory and on disk
                                FrameRenderTask renderTask = new FrameRenderTask(
                                        frame,
                                        ScreenOrientation.PORTRAIT,
                                        false,
                                        true,
                                        result -> {
                                            if (result.isSuccess()) {
                                                Timber.d("Prerendering assets success for frame {%d, %s}", frameId, frameName);
                                            } else {
                                                Timber.d("Prerendering error for frame {%d, %s}", frameId, frameName);
                                            }

                                            preloadNext();
                                        });

                                // The chain resumes only when this render task's result callback
                                // fires.
                                frameRenderer.add(renderTask);
                            } else {
                                Timber.e("Preloading error for frame {%d, %s}", frameId, frameName);
                                preloadNext();
                            }
                        });
                    }
                } else {
                    // Chain finished: clear the flag under the same lock startIfIdle reads it
                    // with, so a later checkin or resume can start again.
                    synchronized (AssetPreloader.this) {
                        running = false;
                    }
                    // The metric waits for a checkin whose location is set; if this one has none,
                    // a later finished chain can still post it.
                    if (!metricPosted && checkin != null
                            && checkin.getGeoLocation() != null
                            && checkin.getGeoLocation().isLocationSet()) {
                        metricPosted = true;
                        // Example: first checkin at 0 ms, pause at 5000 adds 5000, resume at 9000
                        // restarts the span, and a chain ending at 12000 adds 3000, so 8000 ms is
                        // reported.
                        cumulativeDuration += (System.currentTimeMillis() - lastStartTime);
                        uploader.uploadEvent(new AssetDownloadDurationEvent(cumulativeDuration));
                    }
                }
            });
        } else {
            // Inactive or no checkin: clear the busy flag so the next resume or checkin can
            // restart from the saved cursor.
            running = false;
        }
    }

    /** Starts a chain unless one is already queued or has a frame in flight. */
    private synchronized void startIfIdle() {
        if (!running) {
            preloadNext();
        }
    }

    /**
     * Records the first start time, then resets the cursor on the executor so the reset lands
     * after any step already queued; a chain that is still running continues from the first frame
     * of the new checkin.
     */
    void startPreloading(Checkin checkin) {
        if (lastStartTime == 0) {
            // only start metric time when receiving a checkin for the first time
            lastStartTime = System.currentTimeMillis();
        }

        executor.execute(() -> {
            synchronized (this) {
                frameIndex = 0;
                poiIndex = 0;
                frameInPoiIndex = 0;
                this.checkin = checkin;
            }
            startIfIdle();
        });
    }

    /**
     * Callbacks for a frame that is still in flight still call preloadNext(), but it queues no
     * step while inactive.
     */
    synchronized void pause() {
        // stop working
        active = false;

        // don't count the time while paused
        if (lastStartTime > 0) {
            cumulativeDuration += (System.currentTimeMillis() - lastStartTime);
        }
    }

    synchronized void resume() {
        // Restarts the active span only if a checkin already started the clock, so a resume before
        // any checkin leaves lastStartTime at 0 for startPreloading to set.
        if (lastStartTime > 0) {
            lastStartTime = System.currentTimeMillis();
        }

        // continue working
        active = true;
        // Continues from the saved cursor if no chain is busy; with no checkin yet, preloadNext
        // only clears the busy flag.
        startIfIdle();
    }
}
