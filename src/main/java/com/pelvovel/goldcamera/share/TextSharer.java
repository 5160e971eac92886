/*
 * Shares a photo or video through a system chooser offering any app that accepts a send intent of
 * the item's type. It reports a successful ShareResult when the chooser starts, and a failure
 * carrying a toast when no app can take the intent.
 */
package com.pelvovel.goldcamera.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.ToastViewModel;

public class TextSharer implements Sharer {
    @Override
    public ShareMethod getShareMethod() {
        return ShareMethod.TEXT;
    }

    @Override
    public LiveData<ShareResult> share(Activity activity, String watermarkedPhotoUri, String watermarkedPhotoPath) {
        return shareAsText(activity, watermarkedPhotoUri, "image/*");
    }

    @Override
    public LiveData<ShareResult> shareVideo(Activity activity, String videoUri) {
        return shareAsText(activity, videoUri, "video/*");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    private LiveData<ShareResult> shareAsText(Activity activity, String uri, String type) {
        MutableLiveData<ShareResult> shareResultLiveData = new MutableLiveData<>();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
        intent.setType(type);
        // The read grant lets the receiving app open the content or FileProvider URI it is given.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ShareResult shareResult;
        // Without a matching activity, startActivity would throw, so this case reports failure
        // with a short toast instead.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(Intent.createChooser(intent, "Select Application to Text"));
            shareResult = new ShareResult(ShareMethod.TEXT, true);
        } else {
            shareResult = new ShareResult(ShareMethod.TEXT, false,
                    new ToastViewModel("Your device does not have any application which can perform share",
                            Toast.LENGTH_SHORT));
        }
        // postValue hands the result over asynchronously, so observers registered after this
        // returns still receive it.
        shareResultLiveData.postValue(shareResult);
        return shareResultLiveData;
    }
}
