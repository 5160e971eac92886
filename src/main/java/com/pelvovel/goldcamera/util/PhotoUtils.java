/*
 * Builds an ImageAlbumsUtils.GalleryPhoto for a media URI, filling in dates, location, file path
 * and a photo or video type. Content URIs are resolved through MediaStore columns; EXIF from the
 * resolved file then fills only the date or location the database lacks. Any other URI string is
 * treated as a file path and read through EXIF when it has an image extension. Errors are logged
 * with Timber and leave fields unset instead of throwing.
 */
package com.pelvovel.goldcamera.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class PhotoUtils {

    /**
     * Matched with endsWith against the lowercased path, so entries must be lowercase and include
     * the dot; for example, "IMG.JPEG" matches ".jpeg".
     */
    private static final String[] imageExtensions = new String[]{".jpg", ".png", ".gif", ".jpeg", ".bmp"};

    /**
     * Parses the EXIF date-time tag with a fixed US-locale pattern that uses colons in the date
     * part. A missing tag leaves the date unset, and a malformed one is logged rather than thrown.
     */
    private static void readExifDate(ExifInterface exif, ImageAlbumsUtils.GalleryPhoto photo) {
        try {
            String date = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (date != null) {
                photo.setDateTaken(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(date));
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    /**
     * getLatLong returns latitude then longitude in decimal degrees, or null when the GPS tags are
     * absent; in that case the photo's location stays as it was.
     */
    private static void readExifLocation(ExifInterface exif, ImageAlbumsUtils.GalleryPhoto photo) {
        double[] latLong = exif.getLatLong();
        if (latLong != null && latLong.length >= 2) {
            photo.setLatitude(latLong[0]);
            photo.setLongitude(latLong[1]);
        }
    }

    /**
     * Returns null for a null URI, and for a content URI whose query fails or yields no file path.
     * Any non-content URI returns a populated object.
     */
    public static ImageAlbumsUtils.GalleryPhoto loadPhoto(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (uri.toString().startsWith("content")) {
            String[] projection = new String[]{
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_MODIFIED,
                    MediaStore.Images.Media.LATITUDE,
                    MediaStore.Images.Media.LONGITUDE
            };
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null) {
                    cursor.moveToFirst();

                    ImageAlbumsUtils.GalleryPhoto p = new ImageAlbumsUtils.GalleryPhoto();

                    // The type starts as VIDEO and becomes PHOTO below only if the resolved path
                    // has an image extension.
                    p.setMediaType(ImageAlbumsUtils.MediaType.VIDEO);
                    p.setUri(uri.toString());

                    // getColumnIndex returns -1 for a column the provider does not supply. Reads
                    // at that index happen inside separate try blocks, so one bad column does not
                    // block the others.
                    int dateColId = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                    int dateModColId = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
                    int latId = cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE);
                    int longId = cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE);
                    int pathColId = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    try {
                        String timestamp = cursor.getString(dateColId);
                        if (timestamp != null) {
                            // DATE_TAKEN is used directly as milliseconds since the epoch.
                            p.setDateTaken(new Date(Long.parseLong(timestamp)));
                        }
                    } catch (Exception e) {
                        Timber.e(e);
                    }

                    try {
                        String timestamp = cursor.getString(dateModColId);
                        if (timestamp != null) {
                            // DATE_MODIFIED is stored in seconds, hence the multiplication by
                            // 1000; for example, 60 becomes 60000 ms.
                            p.setDateModified(new Date(Long.parseLong(timestamp) * 1000));
                        } else {
                            p.setDateModified(p.getDateTaken());
                        }
                    } catch (Exception e) {
                        Timber.e(e);
                    }

                    // This fallback gives a row that has only a modification time a date taken as
                    // well.
                    if (p.getDateTaken() == null && p.getDateModified() != null) {
                        p.setDateTaken(p.getDateModified());
                    }
                    try {
                        double lat = cursor.getDouble(latId);
                        double lon = cursor.getDouble(longId);
                        p.setLatitude(lat);
                        p.setLongitude(lon);
                    } catch (Exception e) {
                        Timber.e(e);
                    }

                    try {
                        p.setRealPath(cursor.getString(pathColId));
                    } catch (Exception e) {
                        Timber.e(e);
                    }

                    // With no real path, nothing is returned here, and the method ends at the
                    // final null.
                    if (p.getRealPath() != null) {
                        // if date and/or location are missing in DB, let's try to get them from EXIF
                        if (!p.isRealDateAvailable() || !p.getGeoLocation().isLocationSet()) {
                            try {
                                ExifInterface exif = new ExifInterface(p.getRealPath());

                                if (!p.isRealDateAvailable()) {
                                    readExifDate(exif, p);
                                }

                                if (!p.getGeoLocation().isLocationSet()) {
                                    readExifLocation(exif, p);
                                }
                            } catch (Exception ex) {
                                Timber.e(ex);
                            }
                        }

                        String pathLowerCase = p.getRealPath().toLowerCase();
                        for (String extension : imageExtensions) {
                            if (pathLowerCase.endsWith(extension)) {
                                p.setMediaType(ImageAlbumsUtils.MediaType.PHOTO);
                                break;
                            }
                        }

                        return p;
                    }
                }
            } catch (Exception e) {
                Timber.e(e);
            }
        } else {
            ImageAlbumsUtils.GalleryPhoto p = new ImageAlbumsUtils.GalleryPhoto();
            p.setRealPath(uri.toString());
            p.setMediaType(ImageAlbumsUtils.MediaType.VIDEO);

            String pathLowerCase = p.getRealPath().toLowerCase();
            for (String extension : imageExtensions) {
                if (pathLowerCase.endsWith(extension)) {
                    p.setMediaType(ImageAlbumsUtils.MediaType.PHOTO);
                    break;
                }
            }

            // Only paths with an image extension are opened for EXIF; video paths keep no date or
            // location.
            if (p.getMediaType() == ImageAlbumsUtils.MediaType.PHOTO) {
                try {
                    ExifInterface exif = new ExifInterface(p.getRealPath());
                    if (!p.isRealDateAvailable()) {
                        readExifDate(exif, p);
                    }
                    if (!p.getGeoLocation().isLocationSet()) {
                        readExifLocation(exif, p);
                    }
                } catch (Exception ex) {
                    Timber.e(ex);
                }
            }

            return p;
        }
        return null;
    }

}
