package com.pelvovel.goldcamera.framepager;

import android.os.SystemClock;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.frame.FrameLoader;
import com.pelvovel.cameraplus.sdk.render.FrameCacheRepository;
import com.pelvovel.cameraplus.sdk.render.FrameRenderTask;
import com.pelvovel.cameraplus.sdk.render.FrameRenderer;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerCacheRepository;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

/**
 * Turns the frames of a point of interest into pages for one screen orientation: each frame is
 * loaded, then rendered (unless its render is cached), and becomes an IMAGE page, or a STICKER page
 * when it has a sticker. Pages are published in the point's frame order, a new list each time the
 * run of ready pages from the first frame on grows, so a published list is never added to at its
 * front; frames that fail to load or render are left out.
 */
public class FramePageLoader {
    /** Marks a processed frame that gave no page. */
    private static final FramePage FAILED = new FramePage(null, FramePage.FrameType.EMPTY);

    private final FrameLoader frameLoader;
    private final FrameCacheRepository frameCacheRepository;
    private final StickerCacheRepository stickerCacheRepository;
    private final FrameRenderer frameRenderer;
    private final MutableLiveData<Boolean> allPagesProcessed = new MutableLiveData<>();
    private MutableLiveData<List<FramePage>> latestPagesData;

    public FramePageLoader(FrameLoader frameLoader, FrameCacheRepository frameCacheRepository,
                           StickerCacheRepository stickerCacheRepository, FrameRenderer frameRenderer) {
        this.frameLoader = frameLoader;
        this.frameCacheRepository = frameCacheRepository;
        this.stickerCacheRepository = stickerCacheRepository;
        this.frameRenderer = frameRenderer;
    }

    /**
     * True once every frame of the latest load was processed, false while one is loading.
     */
    public LiveData<Boolean> areAllPagesProcessed() {
        return allPagesProcessed;
    }

    public LiveData<List<FramePage>> loadFramePages(PointOfInterest poi, ScreenOrientation orientation,
                                                    SpaceTimeLocation spaceTimeLocation, boolean landscapePhoto) {
        MutableLiveData<List<FramePage>> pagesData = new MutableLiveData<>();
        List<FrameInfo> frameInfos = new ArrayList<>(poi.getFrameInfoList());
        List<FramePage> pages = new ArrayList<>(Collections.nCopies(frameInfos.size(), (FramePage) null));
        AtomicBoolean finished = new AtomicBoolean();
        AtomicInteger processed = new AtomicInteger();
        long startTime = SystemClock.elapsedRealtime();
        synchronized (allPagesProcessed) {
            latestPagesData = pagesData;
            allPagesProcessed.postValue(false);
        }
        if (frameInfos.isEmpty()) {
            pagesData.postValue(new ArrayList<>());
            allPagesProcessed.postValue(true);
        }
        for (int i = 0; i < frameInfos.size(); i++) {
            frameLoader.loadFrame(frameInfos.get(i), spaceTimeLocation, new FrameLoadCallback(this, orientation,
                    landscapePhoto, frameInfos, i, pages, finished, startTime, pagesData, processed, poi));
        }
        return pagesData;
    }

    /**
     * A loaded frame (null when loading failed) is rendered for the orientation; cached renders are
     * used as they are.
     */
    void onFrameLoaded(ScreenOrientation orientation, boolean landscapePhoto, List<FrameInfo> frameInfos,
                       int position, List<FramePage> pages, AtomicBoolean finished, long startTime,
                       MutableLiveData<List<FramePage>> pagesData, AtomicInteger processed,
                       PointOfInterest poi, Frame frame) {
        if (frame == null) {
            onPageProcessed(frameInfos, position, pages, finished, startTime, pagesData, processed, poi, null);
            return;
        }
        String filterPath = frameCacheRepository.getRenderedImageCachePath(frame, orientation, landscapePhoto);
        String stickerPath = stickerCacheRepository.getStickerCachePath(frame);
        StickerRenderInfo stickerRenderInfo = stickerCacheRepository.getStickerRenderInfo(frame);
        if ((frame.getImageFile() != null && filterPath == null)
                || (frame.getStickerFile() != null && (stickerPath == null || stickerRenderInfo == null))) {
            frameRenderer.add(new FrameRenderTask(frame, orientation, false, false, landscapePhoto, result ->
                    onPageProcessed(frameInfos, position, pages, finished, startTime, pagesData, processed, poi,
                            result.isSuccess() ? createPage(frame, result.getStickerRenderInfo()) : null)));
        } else {
            onPageProcessed(frameInfos, position, pages, finished, startTime, pagesData, processed, poi,
                    createPage(frame, stickerRenderInfo));
        }
    }

    private FramePage createPage(Frame frame, StickerRenderInfo stickerRenderInfo) {
        if (frame.getStickerFile() != null) {
            return new StickerFramePage(frame, stickerRenderInfo);
        }
        return new FramePage(frame, FramePage.FrameType.IMAGE);
    }

    /**
     * Each publication is a new list, since observers pad the list they get in place. A load that
     * ends with no page publishes the empty list.
     */
    private void onPageProcessed(List<FrameInfo> frameInfos, int position, List<FramePage> pages,
                                 AtomicBoolean finished, long startTime,
                                 MutableLiveData<List<FramePage>> pagesData, AtomicInteger processed,
                                 PointOfInterest poi, FramePage page) {
        List<FramePage> ready = new ArrayList<>();
        boolean inReadyRun;
        boolean last;
        synchronized (pages) {
            pages.set(position, page != null ? page : FAILED);
            int end = 0;
            for (; end < pages.size() && pages.get(end) != null; end++) {
                if (pages.get(end) != FAILED) {
                    ready.add(pages.get(end));
                }
            }
            inReadyRun = position < end;
            last = processed.incrementAndGet() >= frameInfos.size();
            if (inReadyRun && (!ready.isEmpty() || last)) {
                pagesData.postValue(ready);
            }
        }
        if (last && finished.compareAndSet(false, true)) {
            Timber.d("%d of %d pages of %s ready in %d ms", ready.size(), frameInfos.size(), poi.getName(),
                    SystemClock.elapsedRealtime() - startTime);
            synchronized (allPagesProcessed) {
                if (pagesData == latestPagesData) {
                    allPagesProcessed.postValue(true);
                }
            }
        }
    }
}
