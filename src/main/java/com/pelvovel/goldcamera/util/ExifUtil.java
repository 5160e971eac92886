package com.pelvovel.goldcamera.util;

import android.content.Context;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.TimeZoneMapper;
import com.pelvovel.cameraplus.sdk.exif.ExifMetadata;

import java.util.TimeZone;

import timber.log.Timber;

/**
 * EXIF of a framed copy saved to the gallery. Both photos are opened by their file path
 * (FileUtils.getRealPathFromUri), as ImageAlbumsUtils.getExifInterface reads them back. Errors are
 * logged and leave the file as it is.
 */
public class ExifUtil {

    /**
     * What the original photo's EXIF passes on to the framed copy: dates, camera, GPS and the
     * user comment (ExifMetadata JSON). Size and orientation are not copied: the copy's pixels are
     * already upright.
     */
    private static final String[] COPIED_TAGS = {
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_DATETIME_DIGITIZED, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_USER_COMMENT
    };

    public static void copyExifData(Uri sourceUri, Uri targetUri, Context context) {
        try {
            ExifInterface source = new ExifInterface(FileUtils.getRealPathFromUri(sourceUri, context));
            ExifInterface target = new ExifInterface(FileUtils.getRealPathFromUri(targetUri, context));
            for (String tag : COPIED_TAGS) {
                String value = source.getAttribute(tag);
                if (value != null) {
                    target.setAttribute(tag, value);
                }
            }
            target.saveAttributes();
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Writes the frame and place as ExifMetadata JSON in the user comment, and the coordinates as
     * the GPS tags when set (GalleryCheckinController reads the comment only beside a GPS tag).
     * The time zone is the place's, else the device's.
     */
    public static void applyExifToPhoto(Uri photoUri, FrameInfo frameInfo, GeoLocation geoLocation,
                                        Context context) {
        try {
            ExifInterface exif = new ExifInterface(FileUtils.getRealPathFromUri(photoUri, context));
            TimeZone timeZone = geoLocation.isLocationSet()
                    ? TimeZone.getTimeZone(TimeZoneMapper.fromLocation(geoLocation.getLatitude(),
                    geoLocation.getLongitude()))
                    : TimeZone.getDefault();
            ExifMetadata metadata = new ExifMetadata();
            metadata.setUserCommentMetadata(frameInfo, geoLocation, timeZone);
            exif.setAttribute(ExifInterface.TAG_USER_COMMENT, metadata.serialize());
            if (geoLocation.isLocationSet()) {
                exif.setLatLong(geoLocation.getLatitude(), geoLocation.getLongitude());
            }
            exif.saveAttributes();
        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
