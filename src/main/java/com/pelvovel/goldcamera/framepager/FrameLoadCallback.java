package com.pelvovel.goldcamera.framepager;

import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.Frame;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Completion callback for one frame of a page load. It holds the shared load state and hands it,
 * with the loaded frame, to FramePageLoader.onFrameLoaded.
 */
public final class FrameLoadCallback implements Callback {
    private final FramePageLoader pageLoader;
    private final ScreenOrientation screenOrientation;
    private final boolean loadFlag;
    private final List pageList;
    private final int position;
    private final List resultList;
    private final AtomicBoolean finished;
    private final long timestamp;
    private final MutableLiveData pagesData;
    private final AtomicInteger counter;
    private final PointOfInterest pointOfInterest;

    public FrameLoadCallback(FramePageLoader framePageLoader, ScreenOrientation screenOrientation, boolean z, List list, int i, List list2, AtomicBoolean atomicBoolean, long j, MutableLiveData mutableLiveData, AtomicInteger atomicInteger, PointOfInterest pointOfInterest) {
        this.pageLoader = framePageLoader;
        this.screenOrientation = screenOrientation;
        this.loadFlag = z;
        this.pageList = list;
        this.position = i;
        this.resultList = list2;
        this.finished = atomicBoolean;
        this.timestamp = j;
        this.pagesData = mutableLiveData;
        this.counter = atomicInteger;
        this.pointOfInterest = pointOfInterest;
    }

    @Override
    public final void onComplete(Object obj) {
        // The result is cast to Frame, so completing with any other type throws
        // ClassCastException.
        this.pageLoader.onFrameLoaded(this.screenOrientation, this.loadFlag, this.pageList, this.position, this.resultList, this.finished, this.timestamp, this.pagesData, this.counter, this.pointOfInterest, (Frame) obj);
    }
}
