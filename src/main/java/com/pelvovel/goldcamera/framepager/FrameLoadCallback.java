/*
 * Adapts the SDK's Callback to FramePageLoader. It stores everything one frame load needs. When
 * onComplete delivers the result, it passes those values and the result, cast to Frame, to
 * pageLoader.onFrameLoaded. The pages list, the finished flag, the processed counter and the
 * LiveData are kept as references, not copies, so onFrameLoaded acts on the same objects the
 * caller passed in.
 */
package com.pelvovel.goldcamera.framepager;

import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.Frame;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class FrameLoadCallback implements Callback {
    private final FramePageLoader pageLoader;
    private final ScreenOrientation screenOrientation;
    private final boolean landscapePhoto;
    private final List frameInfos;
    private final int position;
    private final List pages;
    private final AtomicBoolean finished;
    private final long startTime;
    private final MutableLiveData pagesData;
    private final AtomicInteger processed;
    private final PointOfInterest pointOfInterest;

    public FrameLoadCallback(FramePageLoader framePageLoader, ScreenOrientation screenOrientation, boolean landscapePhoto, List frameInfos, int position, List pages, AtomicBoolean finished, long startTime, MutableLiveData pagesData, AtomicInteger processed, PointOfInterest pointOfInterest) {
        this.pageLoader = framePageLoader;
        this.screenOrientation = screenOrientation;
        this.landscapePhoto = landscapePhoto;
        this.frameInfos = frameInfos;
        this.position = position;
        this.pages = pages;
        this.finished = finished;
        this.startTime = startTime;
        this.pagesData = pagesData;
        this.processed = processed;
        this.pointOfInterest = pointOfInterest;
    }

    @Override
    public final void onComplete(Object frame) {
        // A result that is not a Frame throws ClassCastException here. A null result passes the
        // cast and reaches onFrameLoaded as null.
        this.pageLoader.onFrameLoaded(this.screenOrientation, this.landscapePhoto, this.frameInfos, this.position, this.pages, this.finished, this.startTime, this.pagesData, this.processed, this.pointOfInterest, (Frame) frame);
    }
}
