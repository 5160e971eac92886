/*
 * Static facade over one platform object created by init. It starts frame rendering and returns
 * results as RenderResult through a Callback with string status codes, and it merges rendered
 * filter or sticker images onto photos. It also exposes check-in and time-travel results through
 * LiveData observers and forwards usage events to the platform's reporter. Every method other than
 * init and the two merge methods reads the static platform field, so init must have succeeded
 * first.
 */
package com.pelvovel.cameraplus.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.bumptech.glide.Glide;
import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.CheckinRequest;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.common.TimeZoneMapper;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.platform.SdkEnvironment;
import com.pelvovel.cameraplus.sdk.render.FrameRenderTask;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;
import com.pelvovel.cameraplus.sdk.timetravel.TimeTravelRequest;
import com.pelvovel.cameraplus.sdk.timetravel.TimeTravelResult;
import com.pelvovel.cameraplus.sdk.userevent.FilterEvent;
import com.pelvovel.cameraplus.sdk.userevent.GeoFeatureEvent;
import com.pelvovel.cameraplus.sdk.userevent.SelectPointOfInterestEvent;
import com.pelvovel.cameraplus.sdk.userevent.StickerMoveEvent;
import com.pelvovel.cameraplus.sdk.userevent.ThumbnailEvent;
import com.pelvovel.cameraplus.sdk.userevent.ViewMenuEvent;
import com.pelvovel.cameraplus.sdk.util.BitmapUtils;
import com.pelvovel.cameraplus.sdk.util.FilterUtils;

import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import timber.log.Timber;

public class CPSdk {
    /**
     * Null until init runs; the methods that read it throw NullPointerException before then.
     */
    private static CameraPlusPlatform platform;

    /**
     * Returns false only when building the platform or setting credentials throws
     * PackageManager.NameNotFoundException. The package name sent with the key and hash comes from
     * the application context.
     */
    public static boolean init(Context context, String apiKey, String hashCode, SdkEnvironment platformEnvironment) {
        try {
            platform = new CameraPlusPlatform(context);
            platform.setApiCredentials(apiKey, hashCode, context.getApplicationContext().getPackageName(), platformEnvironment);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void mergeFilterWithPhoto(Context context, RenderResult renderResult, Uri photoPath, ScreenOrientation screenOrientation, Callback<Bitmap> callback) {
        try {
            // Both loads block the calling thread until Glide delivers a bitmap sized for a 1080
            // by 1440 target. A failed load surfaces as ExecutionException and is reported as
            // status 500 with its message.
            Bitmap filter = Glide.with(context)
                    .asBitmap()
                    .load(renderResult.getPath())
                    .into(1080, 1440)
                    .get();
            Bitmap photo = Glide.with(context)
                    .asBitmap()
                    .load(photoPath)
                    .into(1080, 1440)
                    .get();

            // LANDSCAPE rotates the filter by 270 and REVERSE_LANDSCAPE by 90, whatever getAngle
            // returns. Any other orientation uses its own angle, and an angle of 0 or less leaves
            // the bitmap unrotated.
            int rotation = screenOrientation.getAngle();
            // handle landscape photos
            if (screenOrientation == ScreenOrientation.LANDSCAPE) {
                rotation = 270;
            } else if (screenOrientation == ScreenOrientation.REVERSE_LANDSCAPE) {
                rotation = 90;
            }
            filter = rotation > 0 ? BitmapUtils.getRotatedBitmap(filter, rotation) : filter;
            Bitmap mergedImage = FilterUtils.mergeImageAndTemplate(photo, filter);
            callback.onComplete(mergedImage, "200", null);
        } catch (InterruptedException | ExecutionException e) {
            Timber.e(e);
            callback.onComplete(null, "500", e.getMessage());
        }
    }

    public static void mergeStickerWithPhoto(Context context, RenderResult renderResult, String photoPath, ScreenOrientation screenOrientation, StickerProperties stickerProperties, Callback<Bitmap> callback) {
        try {
            // Same blocking 1080 by 1440 loads as mergeFilterWithPhoto, except that the photo
            // comes from a String path rather than a Uri.
            Bitmap sticker = Glide.with(context)
                    .asBitmap()
                    .load(renderResult.getPath())
                    .into(1080, 1440)
                    .get();
            Bitmap photo = Glide.with(context)
                    .asBitmap()
                    .load(photoPath)
                    .into(1080, 1440)
                    .get();

            int rotation = screenOrientation.getAngle();
            // handle landscape photos
            if (screenOrientation == ScreenOrientation.LANDSCAPE) {
                rotation = 270;
            } else if (screenOrientation == ScreenOrientation.REVERSE_LANDSCAPE) {
                rotation = 90;
            }
            sticker = rotation > 0 ? BitmapUtils.getRotatedBitmap(sticker, rotation) : sticker;
            // Only the sticker bitmap gets the landscape override. The merge itself still receives
            // the unmodified getAngle value, along with the frame and the caller's placement
            // properties.
            Bitmap mergedImage = FilterUtils.mergeImageAndSticker(photo, sticker, renderResult.getFrame(), stickerProperties, screenOrientation.getAngle());
            callback.onComplete(mergedImage, "200", null);
        } catch (InterruptedException | ExecutionException e) {
            Timber.e(e);
            callback.onComplete(null, "500", e.getMessage());
        }
    }

    public static void observeCheckin(LifecycleOwner lifecycleOwner, Observer<Checkin> o) {
        // Bound to the owner's lifecycle, so LiveData drops the observer when the owner is
        // destroyed.
        platform.getCheckinController().getCheckin().observe(lifecycleOwner, o);
    }

    public static void observeCheckin(Observer<Checkin> o) {
        // Stays attached regardless of any lifecycle until removeCheckinObserver is called with
        // the same observer.
        platform.getCheckinController().getCheckin().observeForever(o);
    }

    public static void removeCheckinObserver(Observer<Checkin> o) {
        platform.getCheckinController().getCheckin().removeObserver(o);
    }

    public static void renderFilter(FrameInfo frameInfo, ScreenOrientation screenOrientation, Callback<RenderResult> callback) {
        // Runs in two asynchronous stages. The frame loader calls back with the frame or null; a
        // null frame ends with status 404, and a loaded frame queues a render task whose own
        // callback reports to the caller.
        platform.getFrameLoader().loadFrame(frameInfo, frame -> {
            if (frame != null) {
                platform.getFrameRenderer().add(new FrameRenderTask(frame, screenOrientation, true, true, renderResult -> {
                    if (renderResult.isSuccess()) {
                        // A frame with a sticker file returns the rendered sticker path as the
                        // result path, and any other frame returns the filter path. The thumbnail
                        // path and sticker render info are passed through.
                        callback.onComplete(new RenderResult(frame.getStickerFile() != null ? renderResult.getStickerPath() : renderResult.getFilterPath(), renderResult.getThumbnailPath(), frame, renderResult.getStickerRenderInfo()), "200", null);
                    } else {
                        callback.onComplete(null, "500", "Error rendering filter");
                    }
                }));
            } else {
                callback.onComplete(null, "404", "Error loading filter");
            }
        });
    }

    /**
     * Every report method computes its camera flag as targetMode == Mode.CAMERA, so GALLERY and
     * null both report false. Seen and used differ only in the first FilterEvent argument.
     */
    public static void reportFilterSeen(RenderResult filter, Mode targetMode) {
        platform.getUserEventReporter().reportEvent(new FilterEvent(false, targetMode == Mode.CAMERA, true, filter.getFrame().getFrameInfo()));
    }

    public static void reportFilterUsed(RenderResult filter, Mode targetMode) {
        platform.getUserEventReporter().reportEvent(new FilterEvent(true, targetMode == Mode.CAMERA, true, filter.getFrame().getFrameInfo()));
    }

    public static void reportHideGeoFeature(Mode targetMode) {
        platform.getUserEventReporter().reportEvent(new GeoFeatureEvent(false, targetMode == Mode.CAMERA));
    }

    public static void reportMenuItemSelected(PointOfInterest poi, Mode targetMode) {
        platform.getUserEventReporter().reportEvent(new SelectPointOfInterestEvent(poi, targetMode == Mode.CAMERA));
    }

    public static void reportMenuSelected(Mode targetMode) {
        platform.getUserEventReporter().reportEvent(new ViewMenuEvent(targetMode == Mode.CAMERA, false));
    }

    public static void reportShowGeoFeature(Mode targetMode) {
        platform.getUserEventReporter().reportEvent(new GeoFeatureEvent(true, targetMode == Mode.CAMERA));
    }

    public static void reportStickerMoved(RenderResult filter, StickerProperties positionData, Mode targetMode) {
        // Sends the caller's sticker placement values as given, together with the frame info of
        // the rendered result.
        platform.getUserEventReporter().reportEvent(new StickerMoveEvent(filter.getFrame().getFrameInfo(), positionData.getX(), positionData.getY(), positionData.getScale(), positionData.getRotation(), targetMode == Mode.CAMERA));
    }

    public static void reportThumbnailSeen(RenderResult filter, Mode targetMode) {
        platform.getUserEventReporter().reportEvent(new ThumbnailEvent(targetMode == Mode.CAMERA, filter.getFrame().getFrameInfo()));
    }

    public static void runTimeTravelCheckin(GeoLocation location, @NonNull Date date, Observer<TimeTravelResult> observer) {
        // The default zone is kept for a null or unset location, and a null location is replaced
        // by an empty GeoLocation. Only a location whose coordinates are set gets a zone looked up
        // from its latitude and longitude.
        TimeZone timeZone = TimeZone.getDefault();

        if (location == null) {
            location = new GeoLocation();
        } else if (location.isLocationSet()) {
            timeZone = TimeZone.getTimeZone(TimeZoneMapper.fromLocation(location.getLatitude(), location.getLongitude()));
        }
        SpaceTimeLocation spacetimeLocation = new SpaceTimeLocation(location, date,timeZone);

        TimeTravelRequest request = platform.getTimeTravelController().createRequest(spacetimeLocation);
        // The observer is attached with observeForever before the request runs and stays on the
        // request's result LiveData until it is removed from it.
        request.getResult().observeForever(observer);
        platform.getTimeTravelController().runRequest(request);
    }

    public static CheckinRequest updateCheckin(GeoLocation location) {
        // A null location becomes an empty GeoLocation, so the controller is not handed null.
        if (location == null) {
            location = new GeoLocation();
        }
        return platform.getCheckinController().updateCheckin(location);
    }

    /**
     * Only CAMERA sets the camera flag in reported events.
     */
    public enum Mode {
        CAMERA,
        GALLERY
    }

    /**
     * Sticker placement; every field starts at 0, and RenderResult fills in only x and y.
     */
    public static class StickerProperties {
        private float x, y;
        private float scale;
        private float rotation;

        public float getRotation() {
            return rotation;
        }

        public float getScale() {
            return scale;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public void setRotation(float rotation) {
            this.rotation = rotation;
        }
        public void setScale(float scale) {
            this.scale = scale;
        }
        public void setX(float x) {
            this.x = x;
        }
        public void setY(float y) {
            this.y = y;
        }
    }

    public static class RenderResult {
        private String filterPath, thumbnailPath;
        private StickerProperties stickerProperties;
        private Frame frame;

        /**
         * Only STICKER content gets StickerProperties, with x and y set from the render info
         * position divided by the frame's width and height. Other content leaves them null, and
         * STICKER content needs a non-null renderInfo.
         */
        RenderResult(String filterPath, String thumbnailPath, Frame frame, StickerRenderInfo renderInfo) {
            this.filterPath = filterPath;
            this.thumbnailPath = thumbnailPath;
            this.frame = frame;
            if (frame.getFrameInfo().getContentType() == FrameInfo.ContentType.STICKER) {
                this.stickerProperties = new StickerProperties();
                this.stickerProperties.setX(renderInfo.getX() / frame.getFrameProperties().getWidth());
                this.stickerProperties.setY(renderInfo.getY() / frame.getFrameProperties().getHeight());
            }
        }

        public Frame getFrame() {
            return frame;
        }

        /**
         * For frames with a sticker file, renderFilter stores the sticker image path here rather
         * than a filter path.
         */
        public String getPath() { return filterPath; }

        public StickerProperties getStickerProperties() {
            return stickerProperties;
        }

        public String getThumbnailPath() {
            return thumbnailPath;
        }
    }

    /**
     * Status codes used here are 200 with a result and a null message, 404 when the frame fails to
     * load, and 500 with a null result when rendering or merging fails.
     */
    public interface Callback<T> {
        void onComplete(T obj, String statusCode, String errorMessage);
    }
}
