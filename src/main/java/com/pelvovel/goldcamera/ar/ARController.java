/*
 * Wraps a DeepAR engine that reads its license key from the app's manifest meta-data, initializes
 * it with this object as listener, and shows a frame's AR assets in numbered effect slots.
 * loadScene records the requested frame; if the engine is not ready yet, the initialized callback
 * replays that request. Asset loading is asynchronous, and a result is applied only if its frame
 * is still the latest one requested; a filter event is then reported. Slots are added as needed
 * and never removed.
 */
package com.pelvovel.goldcamera.ar;

import ai.deepar.ar.ARErrorType;
import ai.deepar.ar.AREventListener;
import ai.deepar.ar.DeepAR;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.Image;

import com.crashlytics.android.Crashlytics;
import com.pelvovel.cameraplus.sdk.ar.ARAsset;
import com.pelvovel.cameraplus.sdk.ar.ARAssetRepository;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.userevent.FilterEvent;
import com.pelvovel.goldcamera.GoldCamera;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ARController implements AREventListener {
    private ARAssetRepository assetRepository;
    /**
     * Slot names are their own indexes as strings ("0", "1", …), so slot i always holds asset i.
     */
    private List<String> effectSlots = new ArrayList<>();
    private FrameInfo frameInfo;
    private DeepAR deepAR;
    private boolean initialized;

    public ARController(Context context) {
        // Seeds slot "0" so that clearCurrentScene has at least one slot to empty.
        effectSlots.add(Integer.toString(effectSlots.size()));

        assetRepository = GoldCamera.getInstance().getPlatform().getARAssetRepository();

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String key = ai.metaData.getString("DeepARKey");

            deepAR = new DeepAR(context);
            if (key != null) {
                deepAR.setLicenseKey(key);
            }
            deepAR.setAntialiasingLevel(4);
            // Antialiasing is set before initialize; readiness arrives later through
            // initialized().
            deepAR.initialize(context, this);
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
            Crashlytics.logException(e);
        }
    }

    public void clearCurrentScene() {
        for (String slot : effectSlots) {
            // A null effect empties the slot; the cast selects the String overload of
            // switchEffect.
            deepAR.switchEffect(slot, (String) null);
        }
    }

    public DeepAR getDeepAR() {
        return deepAR;
    }

    @Override
    public void initialized() {
        Timber.d("AR initialized");
        // Set before replaying, because loadScene does nothing while this flag is false.
        initialized = true;
        if (frameInfo != null) {
            loadScene(frameInfo);
        }
    }

    public void loadScene(FrameInfo frameInfo) {
        this.frameInfo = frameInfo;
        if (initialized) {
            clearCurrentScene();
            assetRepository.loadScene(frameInfo, false, assetsRes -> {
                // Identity check drops stale results: after loadScene(A) and then loadScene(B),
                // A's late callback sees frameInfo == B and is ignored.
                if (assetsRes.getStatus() == Resource.Status.SUCCESS && this.frameInfo == frameInfo) {
                    List<ARAsset> list = assetsRes.getData().getAssets();
                    for (int i = 0; i < list.size(); i++) {
                        // With three assets and slots ["0"], this adds "1" and "2". Slots beyond
                        // the list stay empty from the earlier clear.
                        if (effectSlots.size() <= i) {
                            effectSlots.add(Integer.toString(effectSlots.size()));
                        }
                        deepAR.switchEffect(effectSlots.get(i), list.get(i).getPath());
                    }
                    GoldCamera.getInstance()
                            .getPlatform()
                            .getUserEventReporter()
                            .reportEvent(new FilterEvent(false, true, true, frameInfo));
                }
            });

        }
    }

    /**
     * DeepAR errors are received here but not logged or handled.
     */
    @Override
    public void error(ARErrorType arErrorType, String s) {

    }

    @Override
    public void effectSwitched(String s) {
    }

    @Override
    public void faceVisibilityChanged(boolean b) {
    }

    /**
     * Rendered frames are not consumed by this listener.
     */
    @Override
    public void frameAvailable(Image frame) {

    }

    @Override
    public void videoRecordingStarted() {

    }

    @Override
    public void videoRecordingFinished() {

    }

    @Override
    public void videoRecordingFailed() {

    }

    @Override
    public void videoRecordingPrepared() {

    }

    @Override
    public void shutdownFinished() {

    }

    /**
     * Screenshots and recording events arrive through these callbacks but are ignored.
     */
    @Override
    public void screenshotTaken(Bitmap screenshot) {

    }

    @Override
    public void imageVisibilityChanged(String s, boolean b) {
    }
}
