/*
 * Holds the objects a camera preview shares between its parts: the controllers, the DeepAR
 * instance and its listener, two image readers, the preview, photo and video configs, the preview
 * size and mode, and two background handler threads. Callers fill it through setters and read it
 * back through getters. startThreads must run before either handler is used, and release closes
 * the readers and stops both threads. Fields not passed to the constructor start null, except size
 * at 0 by 0 and mode at PHOTO.
 */
package com.pelvovel.goldcamera.camera.preview;

import ai.deepar.ar.AREventListener;
import ai.deepar.ar.DeepAR;

import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import com.pelvovel.goldcamera.camera.AutoFitSurfaceView;
import com.pelvovel.goldcamera.camera.CameraConfig;
import com.pelvovel.goldcamera.camera.CameraController;
import com.pelvovel.goldcamera.camera.session.SessionController;

class PreviewResources {
    private ImageReader imageReader;
    private ImageReader secondImageReader;
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private HandlerThread processingThread;
    private Handler processingHandler;

    private DeepAR deepAR;
    private AREventListener arListener;
    private CameraController cameraController;
    private SessionController sessionController;
    private AutoFitSurfaceView surfaceView;
    private PreviewConfig config;
    private CameraConfig photoConfig;
    private CameraConfig videoConfig;
    private Size size;

    private PreviewMode mode;

    PreviewResources(AutoFitSurfaceView surfaceView, CameraController cameraController, SessionController sessionController, DeepAR deepAR, AREventListener arListener) {
        this.surfaceView = surfaceView;
        this.cameraController = cameraController;
        this.sessionController = sessionController;
        this.deepAR = deepAR;
        this.arListener = arListener;

        // VideoRecordTask sizes its NV21 buffer, its frame, its filter and its recorder from this
        // value, so setSize must be given the real preview size before such a task is built.
        this.size = new Size(0, 0);
        this.mode = PreviewMode.PHOTO;
    }

    /**
     * Returns this so that setSize and setConfig can be chained in one expression.
     */
    public PreviewResources setSize(Size size) {
        this.size = size;
        return this;
    }

    public PreviewResources setConfig(PreviewConfig config) {
        this.config = config;
        return this;
    }

    /**
     * Each thread is made only when its field is null, so a second call keeps the running threads
     * and their handlers. After release nulls the fields, a new call starts fresh threads.
     */
    public void startThreads() {
        if (cameraThread == null) {
            cameraThread = new HandlerThread("Camera Handler");
            cameraThread.start();
            cameraHandler = new Handler(cameraThread.getLooper());
        }

        if (processingThread == null) {
            processingThread = new HandlerThread("Processing Handler");
            processingThread.start();
            processingHandler = new Handler(processingThread.getLooper());
        }
    }

    public void setImageReader(ImageReader imageReader) {
        this.imageReader = imageReader;
    }

    public void setPhotoConfig(CameraConfig photoConfig) {
        this.photoConfig = photoConfig;
    }

    public void setMode(PreviewMode mode) {
        this.mode = mode;
    }

    public AREventListener getArListener() {
        return arListener;
    }

    public void setSecondImageReader(ImageReader secondImageReader) {
        this.secondImageReader = secondImageReader;
    }

    public void setVideoConfig(CameraConfig videoConfig) {
        this.videoConfig = videoConfig;
    }

    public CameraController getCameraController() {
        return cameraController;
    }

    /**
     * Null until startThreads runs, and null again after release.
     */
    public Handler getCameraHandler() {
        return cameraHandler;
    }

    public DeepAR getDeepAR() {
        return deepAR;
    }

    public CameraConfig getPhotoConfig() {
        return photoConfig;
    }

    public ImageReader getImageReader() {
        return imageReader;
    }

    public PreviewConfig getConfig() {
        return config;
    }

    public PreviewMode getMode() {
        return mode;
    }

    public Handler getProcessingHandler() {
        return processingHandler;
    }

    public SessionController getSessionController() {
        return sessionController;
    }

    public Size getSize() {
        return size;
    }

    public AutoFitSurfaceView getSurfaceView() {
        return surfaceView;
    }

    public CameraConfig getVideoConfig() {
        return videoConfig;
    }

    public ImageReader getSecondImageReader() {
        return secondImageReader;
    }

    /**
     * The readers are closed and nulled, so a repeated call does nothing for them. quitSafely lets
     * messages that are already due run before the looper ends, while delayed ones are dropped.
     * Nulling the thread fields lets startThreads create new threads later.
     */
    public void release() {
        if (secondImageReader != null) {
            secondImageReader.close();
            secondImageReader = null;
        }

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        if (cameraThread != null) {
            cameraThread.quitSafely();
            cameraThread = null;
            cameraHandler = null;
        }
        if (processingThread != null) {
            processingThread.quitSafely();
            processingThread = null;
            processingHandler = null;
        }
    }
}
