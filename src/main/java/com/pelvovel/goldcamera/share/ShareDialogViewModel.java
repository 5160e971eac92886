/*
 * Holds the gallery item chosen for sharing and a visibility flag that the share panel observes.
 * show() stores the item and raises the flag, while hide() lowers it. It starts hidden with no
 * item, so the getters return null until show() runs.
 */
package com.pelvovel.goldcamera.share;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

public class ShareDialogViewModel extends ViewModel {
    private MutableLiveData<Boolean> visibility;
    private String contentUri;
    private String realPath;
    private String appName;
    private ImageAlbumsUtils.MediaType mediaType;

    public ShareDialogViewModel() {
        this.visibility = new MutableLiveData<>();
        this.visibility.setValue(false);
    }

    public String getAppName() {
        return appName;
    }

    public String getContentUri() {
        return contentUri;
    }

    /**
     * Photos are identified by their content URI and other media by the real file path. This value
     * is also the post id used in share events.
     */
    public String getFileUri() {
        return mediaType == ImageAlbumsUtils.MediaType.PHOTO ? contentUri : realPath;
    }

    public ImageAlbumsUtils.MediaType getMediaType() {
        return mediaType;
    }

    public String getRealPath() {
        return realPath;
    }

    public void hide() {
        this.visibility.setValue(false);
    }

    public LiveData<Boolean> isVisible() {
        return visibility;
    }

    /**
     * The fields are set before the flag, so observers reacting to true already see the new item.
     * LiveData.setValue must be called on the main thread.
     */
    public void show(ImageAlbumsUtils.GalleryPhoto galleryPhoto, String appName, ImageAlbumsUtils.MediaType mediaType) {
        this.realPath = galleryPhoto.getRealPath();
        this.contentUri = galleryPhoto.getUri();
        this.appName = appName;
        this.mediaType = mediaType;
        this.visibility.setValue(true);
    }
}
