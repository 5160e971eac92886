/*
 * Defines one share channel, which launches the share of a photo or video and returns a LiveData
 * carrying its ShareResult. It also receives activity results and lifecycle calls forwarded by the
 * fragment.
 */
package com.pelvovel.goldcamera.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LiveData;

public interface Sharer {
    ShareMethod getShareMethod();
    void onActivityResult(int requestCode, int resultCode, Intent data);
    // Lifecycle hooks; sharers that need no handling keep these no-ops.
    default void onPause(Context context) {}
    default void onResume(Context context) {}
    /**
     * Receives a watermarked copy's URI and path when one was made. Otherwise it gets the original
     * content URI and a null path.
     */
    LiveData<ShareResult> share(Activity activity, String watermarkedPhotoUri, String watermarkedPhotoPath);
    LiveData<ShareResult> shareVideo(Activity activity, String videoUri);
}
