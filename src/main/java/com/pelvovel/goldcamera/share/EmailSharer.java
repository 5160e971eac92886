/*
 * Shares a photo or video by handing an ACTION_SEND intent to whichever app the user picks in the
 * system chooser. Both public share methods call shareViaIntent and differ only in MIME type;
 * shareExtra is not read. The returned LiveData gets one ShareResult: success once the chooser is
 * launched, or failure with a toast when no activity can handle the intent.
 */
package com.pelvovel.goldcamera.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.ToastViewModel;

public class EmailSharer implements Sharer {

    private LiveData<ShareResult> shareViaIntent(Activity activity, String filePath,
                                                 String mimeType) {
        MutableLiveData<ShareResult> shareResult = new MutableLiveData<>();
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType(mimeType);
        // Lets the receiving app read the URI placed in EXTRA_STREAM, which is parsed as given
        // from filePath.
        email.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        email.putExtra(Intent.EXTRA_STREAM, Uri.parse(filePath));
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{ });
        if (email.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(Intent.createChooser(email,
                    "Select " + "Application to Email"));
            // Success here means the chooser opened, not that an email was sent; postValue
            // delivers later on the main thread, and an observer added after return still gets the
            // value.
            shareResult.postValue(new ShareResult(getShareMethod(), true));
        } else {
            shareResult.postValue(new ShareResult(getShareMethod(), false,
                    new ToastViewModel("Your device does not have any application which can perform share", Toast.LENGTH_SHORT)));
        }
        return shareResult;
    }

    @Override
    public ShareMethod getShareMethod() {
        return ShareMethod.EMAIL;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public LiveData<ShareResult> share(Activity activity, String filePath, String shareExtra) {
        return shareViaIntent(activity, filePath, "application/image");
    }

    @Override
    public LiveData<ShareResult> shareVideo(Activity activity, String filePath) {
        return shareViaIntent(activity, filePath, "application/video");
    }
}
