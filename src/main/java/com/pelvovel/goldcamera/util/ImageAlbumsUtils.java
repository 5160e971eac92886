/*
 * Reads the device media store to feed a gallery: a merged newest-first list of photos and videos,
 * the same list limited to one bucket, a list of buckets with item counts and a cover image, and
 * rotated thumbnails. One process-wide instance, created by init, holds the Context used for every
 * query plus selection state (current bucket name, current photo, a photo list) that screens can
 * share and that release clears. Photos and videos are both returned as GalleryPhoto, told apart
 * by MediaType. Reading the timeline or a bucket also deletes images whose description equals the
 * watermark marker.
 */
package com.pelvovel.goldcamera.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;

import androidx.exifinterface.media.ExifInterface;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

public class ImageAlbumsUtils {

    /**
     * Marker description for temporary watermarked images. The timeline and bucket queries compare
     * against it and delete any image whose description matches it exactly.
     */
    public static final String WATERMARK_IMAGE_DESCRIPTION = "Temporary watermarked image";
    /**
     * Set once by init and never replaced, so getInstance returns null until init has run.
     */
    private static ImageAlbumsUtils instance;
    /**
     * Kept for the life of the singleton and used for every ContentResolver query and path lookup.
     */
    private Context context;
    /**
     * Holds a whole GalleryPhoto, not a URI string; set through setCurrentImageUri and reset to
     * null by release.
     */
    private GalleryPhoto currentImageUri;
    public String currentBucketName;
    /**
     * Starts as an empty list; setListImages swaps the reference, and release clears whichever
     * list is current at that time.
     */
    private List<GalleryPhoto> listImages;

    /**
     * The query methods here assign PHOTO to image rows and VIDEO to video rows.
     */
    public static enum MediaType {
        VIDEO,
        PHOTO,
        AUDIO;
    }

    /**
     * One media item, photo or video. geoLocation is transient, so it is not written during
     * serialization and comes back null in a deserialized instance, because field initializers do
     * not run for it.
     */
    public static class GalleryPhoto implements Serializable {
        Date dateModified;
        /**
         * Defaults to the moment the object is built; realDateAvailable stays false until
         * setDateTaken stores a value from the media store.
         */
        Date dateTaken = new Date();
        String description;
        long duration;
        /**
         * Only photos get coordinates; the video queries do not read latitude or longitude, so
         * video items keep the default GeoLocation.
         */
        transient GeoLocation geoLocation = new GeoLocation();
        MediaType mediaType;
        boolean realDateAvailable;
        String realPath;
        String thumbUri;
        String uri;

        public Date getDateModified() {
            return this.dateModified;
        }

        public Date getDateTaken() {
            return this.dateTaken;
        }

        public String getDescription() {
            return this.description;
        }

        public long getDuration() {
            return this.duration;
        }

        public GeoLocation getGeoLocation() {
            return this.geoLocation;
        }

        public double getLatitude() {
            return this.geoLocation.getLatitude();
        }

        public double getLongitude() {
            return this.geoLocation.getLongitude();
        }

        public MediaType getMediaType() {
            return this.mediaType;
        }

        public String getRealPath() {
            return this.realPath;
        }

        public String getThumbUri() {
            return this.thumbUri;
        }

        public String getUri() {
            return this.uri;
        }

        public boolean isRealDateAvailable() {
            return this.realDateAvailable;
        }

        public void setDateModified(Date date) {
            this.dateModified = date;
        }

        /**
         * Also flags the date as real, which separates a stored date from the construction-time
         * default.
         */
        public void setDateTaken(Date date) {
            this.dateTaken = date;
            this.realDateAvailable = true;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        /**
         * Writes into the shared geoLocation object instead of keeping its own field.
         */
        public void setLatitude(double d) {
            this.geoLocation.setLatitude(d);
        }

        public void setLongitude(double d) {
            this.geoLocation.setLongitude(d);
        }

        public void setMediaType(MediaType mediaType) {
            this.mediaType = mediaType;
        }

        public void setRealPath(String realPath) {
            this.realPath = realPath;
        }

        public void setThumbUri(String thumbUri) {
            this.thumbUri = thumbUri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }
    }

    /**
     * Non-static inner class, so each instance is tied to an ImageAlbumsUtils object;
     * getPhotoAlbumList builds these from grouped image rows. dateTaken is the raw datetaken
     * string from the cursor, and data is the _data path of that group's row.
     */
    public class GalleryPhotoAlbum {
        long bucketId;
        String bucketName;
        String data;
        String dateTaken;
        String lastImageUri;
        int totalCount;

        public long getBucketId() {
            return this.bucketId;
        }

        public String getBucketName() {
            return this.bucketName;
        }

        public String getData() {
            return this.data;
        }

        public String getDateTaken() {
            return this.dateTaken;
        }

        public String getLastImageUri() {
            return this.lastImageUri;
        }

        public int getTotalCount() {
            return this.totalCount;
        }

        public void setBucketId(long bucketId) {
            this.bucketId = bucketId;
        }

        public void setBucketName(String bucketName) {
            this.bucketName = bucketName;
        }

        public void setData(String data) {
            this.data = data;
        }

        public void setDateTaken(String dateTaken) {
            this.dateTaken = dateTaken;
        }

        public void setLastImageUri(String lastImageUri) {
            this.lastImageUri = lastImageUri;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }
    }

    /**
     * Private, so init is the only way to create the instance.
     */
    private ImageAlbumsUtils(Context context) {
        this.context = context;
        this.listImages = new ArrayList();
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, then the larger of the two size
     * ratios becomes inSampleSize so that both sides end up at or below the target. Example: an
     * 800x1000 (w x h) file with a 100x100 target gives widthRatio 8 and heightRatio 10, so
     * inSampleSize is 10. When both ratios are 1 or less, inSampleSize is left unset and the file
     * decodes at full size.
     */
    private Bitmap decodeSampledBitmap(String path, int width, int height) {
        Options options = new Options();
        options.inJustDecodeBounds = true;
        // Reads only the image bounds into options
        BitmapFactory.decodeFile(path, options);
        // The ceiling rounds up partial ratios: a 150-pixel height against a 100 target gives 2,
        // not 1, so the result is not left larger than the target.
        int heightRatio = (int) Math.ceil(((float) options.outHeight) / height);
        int widthRatio = (int) Math.ceil(((float) options.outWidth) / width);
        if (heightRatio > 1 || widthRatio > 1) {
            if (heightRatio > widthRatio) {
                options.inSampleSize = heightRatio;
            } else {
                options.inSampleSize = widthRatio;
            }
        }
        // Must be reset, or the second decode would again return only bounds and no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private String getPathFromUri(Uri uri) {
        return FileUtils.getRealPathFromUri(uri, this.context);
    }

    /**
     * Returns the content URI of the newest image (by datetaken) in the named bucket. It returns
     * null when the bucket has no images or when any step throws. Only the images table is
     * searched, so a bucket's videos never become its cover.
     */
    private String queryLastImageUri(String bucketName) {
        try {
            String selection = "bucket_display_name = ?";
            Uri uri = Media.EXTERNAL_CONTENT_URI;
            String[] projection = new String[]{"_data", "_id"};
            Cursor cursor = this.context.getContentResolver().query(uri, projection, selection, new String[]{bucketName}, "datetaken DESC");
            int idColumn = cursor.getColumnIndexOrThrow("_id");
            if (cursor == null || cursor.getCount() <= 0) {
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }
            cursor.moveToFirst();
            int id = cursor.getInt(idColumn);
            cursor.close();
            // The URI is built from the row's _id, so id 42 becomes the images content URI with
            // "/42" appended.
            return Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, String.valueOf(id)).toString();
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    /**
     * Adds the number of matching image rows to the number of matching video rows, so 5 images and
     * 2 videos give 7. If a query throws, the count gathered so far is returned: for example, the
     * image count alone when the video query fails.
     */
    private int countBucketMedia(String bucketName) {
        int count = 0;
        try {
            String selection = "bucket_display_name = ?";
            String[] selectionArgs = new String[]{bucketName};
            ContentResolver contentResolver = this.context.getContentResolver();
            Uri uri = Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = contentResolver.query(uri, null, selection, selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0) {
                count = cursor.getCount() + 0;
            }
            if (cursor != null) {
                cursor.close();
            }
            cursor = this.context.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0) {
                count += cursor.getCount();
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return count;
    }

    /**
     * Finds the row's _id, asks the media store for a MINI_KIND thumbnail, and rotates that
     * thumbnail to match the file's EXIF orientation. If the media store has no thumbnail, it
     * instead decodes the file at _data, downsampled toward 100x100 and without rotation. It
     * returns null when the row is missing or when any step throws, including a failed EXIF read
     * on the thumbnail path.
     */
    private Bitmap loadThumbnail(Uri imageUri) {
        try {
            Cursor cursor = context.getContentResolver().query(imageUri, new String[]{BaseColumns._ID}, null, null, null);
            if (cursor != null) {
                int idColumn = cursor.getColumnIndexOrThrow(BaseColumns._ID);
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return null;
                }
                long id = cursor.getLong(idColumn);
                cursor.close();
                Bitmap thumbnail = Images.Thumbnails.getThumbnail(context.getContentResolver(), id, Images.Thumbnails.MINI_KIND, null);
                if (thumbnail != null) {
                    String realPath = getPathFromUri(imageUri);
                    try {
                        int exifOrientation = new ExifInterface(realPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface
                                .ORIENTATION_UNDEFINED);
                        Matrix matrix = new Matrix();
                        // Only the three pure rotations are handled; flips, transposes and
                        // undefined orientation leave the identity matrix, and the copy stays
                        // unrotated.
                        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                            matrix.postRotate(90.0f);
                        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            matrix.postRotate(180.0f);
                        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            matrix.postRotate(270.0f);
                        }
                        // Filtering is turned on so that rotation resamples smoothly; with an
                        // identity matrix this produces a plain copy of the thumbnail.
                        return Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
                    } catch (Exception e) {
                        Timber.e(e);
                        return null;
                    }
                } else {
                    // On this fallback path, column 0 is _data because it is the only projected
                    // column.
                    cursor = context.getContentResolver().query(imageUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        String string = cursor.getString(0);
                        cursor.close();
                        return decodeSampledBitmap(string, 100, 100);
                    }
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return null;
    }

    /**
     * Returns null before init, so callers (including release) rely on init having run first.
     */
    public static ImageAlbumsUtils getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the instance; later calls keep the first Context and ignore
     * their argument.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new ImageAlbumsUtils(context);
        }
    }

    /**
     * Clears the current list in place instead of replacing it, so code holding that list
     * reference sees it become empty.
     */
    public static void release() {
        getInstance().getListImages().clear();
        getInstance().setCurrentBucketName(null);
        getInstance().setCurrentImageUri(null);
    }

    public String getCurrentBucketName() {
        return this.currentBucketName;
    }

    public GalleryPhoto getCurrentImageUri() {
        return this.currentImageUri;
    }

    /**
     * Resolves the photo's content URI to a file path through FileUtils and opens EXIF on that
     * file. It returns null when no path is found or when opening fails.
     */
    public ExifInterface getExifInterface(GalleryPhoto photo) {
        ExifInterface exifInterface = null;
        try {
            String realPath = FileUtils.getRealPathFromUri(Uri.parse(photo.getUri()), this.context);
            if (realPath != null) {
                exifInterface = new ExifInterface(realPath);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return exifInterface;
    }

    /**
     * Runs two unfiltered queries, images then videos, turning each row into a GalleryPhoto. Image
     * rows tagged with the watermark description are left out and deleted. The merged list is then
     * ordered by modification date, newest first. Unlike the video cursor, the image cursor is
     * read before any null check.
     */
    public List<GalleryPhoto> getGalleryTimelineImages() {
        List<GalleryPhoto> list = new ArrayList();
        ContentResolver contentResolver = this.context.getContentResolver();
        List watermarkedUris = new ArrayList();
        Uri uri = Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{"_id", Media.TITLE, "datetaken", "_data", Media.MIME_TYPE, Media.SIZE, "description", "date_modified", "latitude", "longitude"};
        String sortOrder = "datetaken DESC";
        Cursor cursor = contentResolver.query(uri, projection, null, null, sortOrder);
        int idColumn = cursor.getColumnIndexOrThrow("_id");
        int descriptionColumn = cursor.getColumnIndex("description");
        int dateTakenColumn = cursor.getColumnIndex("datetaken");
        int dateModifiedColumn = cursor.getColumnIndex("date_modified");
        int latitudeColumn = cursor.getColumnIndex("latitude");
        int longitudeColumn = cursor.getColumnIndex("longitude");
        int dataColumn = cursor.getColumnIndex("_data");
        // Rows are visited by position from 0 to getCount()-1, so each row is processed once in
        // datetaken DESC order.
        if (cursor != null && cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                int id = cursor.getInt(idColumn);
                String description = cursor.getString(descriptionColumn);
                String dateTaken = cursor.getString(dateTakenColumn);
                String dateModified = cursor.getString(dateModifiedColumn);
                double latitude = cursor.getDouble(latitudeColumn);
                double longitude = cursor.getDouble(longitudeColumn);
                Uri itemUri = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                // Only an exact match with the marker counts; such a row is kept out of the result
                // and queued for deletion.
                if (description != null && description.equals(WATERMARK_IMAGE_DESCRIPTION)) {
                    watermarkedUris.add(itemUri);
                } else {
                    GalleryPhoto photo = new GalleryPhoto();
                    photo.setMediaType(MediaType.PHOTO);
                    if (dateTaken != null) {
                        try {
                            // datetaken is stored in milliseconds, so it converts straight to a
                            // Date; a string that cannot be parsed is logged, and the
                            // construction-time default stays.
                            photo.setDateTaken(new Date(Long.parseLong(dateTaken)));
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                    }
                    if (dateModified != null) {
                        try {
                            // date_modified is stored in seconds, so it is multiplied by 1000: a
                            // value of 1500 becomes 1,500,000 ms.
                            photo.setDateModified(new Date(Long.parseLong(dateModified) * 1000));
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                    }
                    // This fallback means dateModified is never null, which the sort comparator
                    // depends on.
                    if (photo.getDateModified() == null) {
                        photo.setDateModified(photo.getDateTaken());
                    }
                    photo.setUri(itemUri.toString());
                    photo.setDescription(description);
                    photo.setLatitude(latitude);
                    photo.setLongitude(longitude);
                    photo.setRealPath(cursor.getString(dataColumn));
                    list.add(photo);
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // Temporary watermarked images are removed from the media store
        Iterator it = watermarkedUris.iterator();
        while (it.hasNext()) {
            // Each delete targets a single item URI with no selection, and the number of deleted
            // rows is not checked.
            contentResolver.delete((Uri) it.next(), null, null);
        }
        Uri videoUri = Video.Media.EXTERNAL_CONTENT_URI;
        Cursor videoCursor = contentResolver.query(videoUri, new String[]{"_id", Video.Media.TITLE, "datetaken", "duration", "_data", Video.Media.MIME_TYPE, Video.Media.SIZE, "description", "date_modified"}, null, null, sortOrder);
        // Videos are never tested against the watermark description, so only images are ever
        // deleted by this method.
        if (videoCursor != null && videoCursor.getCount() > 0) {
            int videoIdColumn = videoCursor.getColumnIndexOrThrow("_id");
            int videoDescriptionColumn = videoCursor.getColumnIndex("description");
            int durationColumn = videoCursor.getColumnIndex("duration");
            int videoDateTakenColumn = videoCursor.getColumnIndex("datetaken");
            int videoDateModifiedColumn = videoCursor.getColumnIndex("date_modified");
            int videoDataColumn = videoCursor.getColumnIndex("_data");
            for (int i = 0; i < videoCursor.getCount(); i++) {
                videoCursor.moveToPosition(i);
                int id = videoCursor.getInt(videoIdColumn);
                String description = videoCursor.getString(videoDescriptionColumn);
                String dateTaken = videoCursor.getString(videoDateTakenColumn);
                String dateModified = videoCursor.getString(videoDateModifiedColumn);
                long duration = videoCursor.getLong(durationColumn);
                Uri itemUri = Uri.withAppendedPath(Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                GalleryPhoto video = new GalleryPhoto();
                video.setMediaType(MediaType.VIDEO);
                video.setDuration(duration);
                if (dateTaken != null) {
                    try {
                        video.setDateTaken(new Date(Long.parseLong(dateTaken)));
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
                if (dateModified != null) {
                    try {
                        video.setDateModified(new Date(Long.parseLong(dateModified) * 1000));
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
                if (video.getDateModified() == null) {
                    video.setDateModified(video.getDateTaken());
                }
                video.setUri(itemUri.toString());
                video.setDescription(description);
                video.setRealPath(videoCursor.getString(videoDataColumn));
                list.add(video);
            }
        }
        if (videoCursor != null) {
            videoCursor.close();
        }
        // The list is sorted ascending and then reversed, which puts it in newest-first order. For
        // example, items modified at 10 s and 20 s become [10, 20] after sorting and [20, 10]
        // after the reverse. Items with equal dates end up in the opposite order from the one the
        // stable sort left them in.
        Collections.sort(list, new Comparator<GalleryPhoto>() {
            @Override
            public int compare(GalleryPhoto photo1, GalleryPhoto photo2) {
                return photo1.getDateModified().compareTo(photo2.getDateModified());
            }
        });
        Collections.reverse(list);
        return list;
    }

    /**
     * Parses the string into a Uri and hands it to loadThumbnail, so it returns null whenever
     * loadThumbnail does.
     */
    public Bitmap getImageThumbsForUri(String uri) {
        return loadThumbnail(Uri.parse(uri));
    }

    /**
     * Returns the live list, not a copy; changes through this reference are visible to every
     * holder.
     */
    public List<GalleryPhoto> getListImages() {
        return this.listImages;
    }

    /**
     * Builds one album per image bucket, newest bucket first, via MAX(datetaken) DESC. Each album
     * makes three more queries (image count, video count and cover URI), so N buckets cost 3N
     * extra queries. Buckets that hold only videos produce no album, yet the counts for listed
     * albums include videos.
     */
    public List<GalleryPhotoAlbum> getPhotoAlbumList() {
        List<GalleryPhotoAlbum> albums = new ArrayList();
        String[] projection = new String[]{"bucket_id", "bucket_display_name", "datetaken", "_data"};
        Uri uri = Media.EXTERNAL_CONTENT_URI;
        // The selection closes the WHERE clause early to group the rows by bucket
        Cursor cursor = this.context.getContentResolver().query(uri, projection, "1) GROUP BY 1,(2", null, "MAX(datetaken) DESC");
        if (cursor != null && cursor.moveToFirst()) {
            int bucketNameColumn = cursor.getColumnIndex("bucket_display_name");
            String dateTakenKey = "datetaken";
            int dateTakenColumn = cursor.getColumnIndex(dateTakenKey);
            int dataColumn = cursor.getColumnIndex("_data");
            int bucketIdColumn = cursor.getColumnIndex("bucket_id");
            do {
                String bucketName = cursor.getString(bucketNameColumn);
                String data = cursor.getString(dataColumn);
                long bucketId = cursor.getInt(bucketIdColumn);
                String dateTaken = cursor.getString(dateTakenColumn);
                // Rows with a null or empty bucket name are skipped, so the result can be shorter
                // than getPhotoAlbumSize.
                if (bucketName != null && bucketName.length() > 0) {
                    GalleryPhotoAlbum galleryPhotoAlbum = new GalleryPhotoAlbum();
                    galleryPhotoAlbum.setBucketId(bucketId);
                    galleryPhotoAlbum.setBucketName(bucketName);
                    galleryPhotoAlbum.setDateTaken(dateTaken);
                    galleryPhotoAlbum.setData(data);
                    galleryPhotoAlbum.setTotalCount(countBucketMedia(bucketName));
                    String queryLastImageUri = queryLastImageUri(bucketName);
                    // When no cover is found, lastImageUri stays null.
                    if (queryLastImageUri != null) {
                        galleryPhotoAlbum.setLastImageUri(queryLastImageUri);
                    }
                    albums.add(galleryPhotoAlbum);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return albums;
    }

    /**
     * Runs the same grouped query as getPhotoAlbumList but only counts the groups, including those
     * with empty names that getPhotoAlbumList drops.
     */
    public int getPhotoAlbumSize() {
        int count;
        String[] projection = new String[]{"bucket_id", "bucket_display_name", "datetaken", "_data"};
        Uri uri = Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = this.context.getContentResolver().query(uri, projection, "1) GROUP BY 1,(2", null, "MAX(datetaken) DESC");
        if (cursor == null || !cursor.moveToFirst()) {
            count = 0;
        } else {
            count = cursor.getCount();
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * Works like getGalleryTimelineImages but limits both the image and the video query to one
     * bucket display name, and it deletes only the watermarked images in that bucket. Because
     * matching is by display name, two folders with the same name are merged into one result.
     */
    public List<GalleryPhoto> getPhotoImagesForBucket(String bucketName) {
        List<GalleryPhoto> list = new ArrayList();
        ContentResolver contentResolver = this.context.getContentResolver();
        List watermarkedUris = new ArrayList();
        String selection = "bucket_display_name = ?";
        Uri uri = Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{"_id", Media.TITLE, "datetaken", "_data", Media.MIME_TYPE, Media.SIZE, "description", "date_modified", "latitude", "longitude"};
        String sortOrder = "datetaken DESC";
        Cursor cursor = contentResolver.query(uri, projection, selection, new String[]{bucketName}, sortOrder);
        int idColumn = cursor.getColumnIndexOrThrow("_id");
        int descriptionColumn = cursor.getColumnIndex("description");
        int dateTakenColumn = cursor.getColumnIndex("datetaken");
        int dateModifiedColumn = cursor.getColumnIndex("date_modified");
        int latitudeColumn = cursor.getColumnIndex("latitude");
        int longitudeColumn = cursor.getColumnIndex("longitude");
        int dataColumn = cursor.getColumnIndex("_data");
        if (cursor != null && cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                int id = cursor.getInt(idColumn);
                String description = cursor.getString(descriptionColumn);
                String dateTaken = cursor.getString(dateTakenColumn);
                String dateModified = cursor.getString(dateModifiedColumn);
                double latitude = cursor.getDouble(latitudeColumn);
                double longitude = cursor.getDouble(longitudeColumn);
                Uri itemUri = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                if (description != null && description.equals(WATERMARK_IMAGE_DESCRIPTION)) {
                    watermarkedUris.add(itemUri);
                } else {
                    GalleryPhoto photo = new GalleryPhoto();
                    photo.setMediaType(MediaType.PHOTO);
                    if (dateTaken != null) {
                        try {
                            photo.setDateTaken(new Date(Long.parseLong(dateTaken)));
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                    }
                    if (dateModified != null) {
                        try {
                            photo.setDateModified(new Date(Long.parseLong(dateModified) * 1000));
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                    }
                    if (photo.getDateModified() == null) {
                        photo.setDateModified(photo.getDateTaken());
                    }
                    photo.setUri(itemUri.toString());
                    photo.setDescription(description);
                    photo.setLatitude(latitude);
                    photo.setLongitude(longitude);
                    photo.setRealPath(cursor.getString(dataColumn));
                    list.add(photo);
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // Temporary watermarked images are removed from the media store
        Iterator it = watermarkedUris.iterator();
        while (it.hasNext()) {
            contentResolver.delete((Uri) it.next(), null, null);
        }
        String videoSelection = "bucket_display_name = ?";
        Uri videoUri = Video.Media.EXTERNAL_CONTENT_URI;
        // The video query uses the same bucket-name filter as the image query, so a video from
        // another bucket with a different name is never included.
        Cursor videoCursor = contentResolver.query(videoUri, new String[]{"_id", Video.Media.TITLE, "datetaken", "duration", "_data", Video.Media.MIME_TYPE, Video.Media.SIZE, "description", "date_modified"}, videoSelection, new String[]{bucketName}, sortOrder);
        int videoIdColumn = videoCursor.getColumnIndexOrThrow("_id");
        int videoDescriptionColumn = videoCursor.getColumnIndex("description");
        int durationColumn = videoCursor.getColumnIndex("duration");
        int videoDateTakenColumn = videoCursor.getColumnIndex("datetaken");
        int videoDateModifiedColumn = videoCursor.getColumnIndex("date_modified");
        int videoDataColumn = videoCursor.getColumnIndex("_data");
        if (videoCursor != null && videoCursor.getCount() > 0) {
            for (int i = 0; i < videoCursor.getCount(); i++) {
                videoCursor.moveToPosition(i);
                int id = videoCursor.getInt(videoIdColumn);
                String description = videoCursor.getString(videoDescriptionColumn);
                String dateTaken = videoCursor.getString(videoDateTakenColumn);
                String dateModified = videoCursor.getString(videoDateModifiedColumn);
                long duration = videoCursor.getLong(durationColumn);
                Uri itemUri = Uri.withAppendedPath(Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                GalleryPhoto video = new GalleryPhoto();
                video.setMediaType(MediaType.VIDEO);
                video.setDuration(duration);
                if (dateTaken != null) {
                    try {
                        video.setDateTaken(new Date(Long.parseLong(dateTaken)));
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
                if (dateModified != null) {
                    try {
                        video.setDateModified(new Date(Long.parseLong(dateModified) * 1000));
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
                if (video.getDateModified() == null) {
                    video.setDateModified(video.getDateTaken());
                }
                video.setUri(itemUri.toString());
                video.setDescription(description);
                video.setRealPath(videoCursor.getString(videoDataColumn));
                list.add(video);
            }
        }
        if (videoCursor != null) {
            videoCursor.close();
        }
        // The same ascending sort followed by a reverse, giving newest-modified first;
        // dateModified cannot be null thanks to the fallback above.
        Collections.sort(list, new Comparator<GalleryPhoto>() {
            @Override
            public int compare(GalleryPhoto photo1, GalleryPhoto photo2) {
                return photo1.getDateModified().compareTo(photo2.getDateModified());
            }
        });
        Collections.reverse(list);
        return list;
    }

    public void setCurrentBucketName(String currentBucketName) {
        this.currentBucketName = currentBucketName;
    }

    public void setCurrentImageUri(GalleryPhoto photo) {
        this.currentImageUri = photo;
    }

    /**
     * Replaces the reference; callers still holding the previous list from getListImages will not
     * see later changes.
     */
    public void setListImages(List<GalleryPhoto> list) {
        this.listImages = list;
    }
}
