/*
 * Shares a photo or video through Snapchat by checking, in turn, that the app is installed, that
 * it is enabled, and that some activity accepts the send intent. Each failed check produces an
 * unsuccessful ShareResult carrying a dialog that opens the store or the app's settings, or else a
 * toast. Success starts a chooser. The result is posted into a new LiveData that the caller
 * observes.
 */
package com.pelvovel.goldcamera.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.DialogViewModel;
import com.pelvovel.cameraplus.sdk.common.ToastViewModel;

public class SnapchatSharer implements Sharer {
    @Override
    public ShareMethod getShareMethod() {
        return ShareMethod.SNAPCHAT;
    }

    @Override
    public LiveData<ShareResult> share(Activity activity, String watermarkedPhotoUri, String watermarkedPhotoPath) {
        return shareWithSnapchat(activity, watermarkedPhotoUri, "image/*");
    }

    @Override
    public LiveData<ShareResult> shareVideo(Activity activity, String videoUri) {
        return shareWithSnapchat(activity, videoUri, "video/*");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Returns null when the lookup throws NameNotFoundException.
     */
    private ApplicationInfo getSnapchatAppInfo(Context context) {
        ApplicationInfo info = null;
        try {
            info = context.getPackageManager()
                    .getApplicationInfo("com.snapchat.android", 0);
        } catch (PackageManager.NameNotFoundException e) {

        }
        return info;
    }

    private LiveData<ShareResult> shareWithSnapchat(Activity activity, String uri, String type) {
        MutableLiveData<ShareResult> shareResultLiveData = new MutableLiveData<>();
        ShareResult shareResult = null;
        boolean isSnapchatInstalled = isSnapchatInstalled(activity);

        // Not installed: the result carries a dialog with a button to the store listing and a
        // cancel button.
        if (!isSnapchatInstalled) {
            DialogViewModel dialog = new DialogViewModel();
            dialog.setTitle("Snapchat not installed?");
            dialog.setMessage("Snapchat is not installed in your device. Please go to Playstore to download Snapchat.");
            dialog.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_POSITIVE,
                    "Goto Store", (dialog1, which) -> {
                        final String appPackageName = "com.snapchat.android";
                        // Tries the store app's market scheme first. If no activity handles it, it
                        // opens the web store page instead.
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                    "https://play.google.com/store/apps/details?id="
                                            + appPackageName)));
                        }
                        // After starting either store intent, the dialog is dismissed.
                        dialog1.dismiss();
                    }));
            dialog.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_NEGATIVE,
                    "Cancel", (dialog1, which) -> dialog1.cancel()));
            dialog.setCancelable(true);
            shareResult = new ShareResult(ShareMethod.SNAPCHAT, false, dialog);

        } else {
            // Even when installed, a null info or a disabled app leads to the settings dialog
            // instead of sharing.
            ApplicationInfo info = getSnapchatAppInfo(activity);
            if (info == null || !info.enabled) {
                DialogViewModel diablogViewModel = new DialogViewModel();
                diablogViewModel.setTitle("Snapchat not enabled?");
                diablogViewModel.setMessage("Snapchat in not enabled for this device. Click on Goto Settings to enable Snapchat.");
                diablogViewModel.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_POSITIVE,
                        "Goto Settings", (dialog, which) -> {
                    // Opens the system app-details screen for the package, where the user can
                    // enable it.
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + "com.snapchat.android"));
                    activity.startActivity(intent);
                    dialog.dismiss();
                }));
                diablogViewModel.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_NEGATIVE,
                        "Cancel", (dialog, which) -> dialog.cancel()));
                diablogViewModel.setCancelable(true);
                shareResult = new ShareResult(ShareMethod.SNAPCHAT, false, diablogViewModel);

            } else {
                // No package is set on the intent, so the chooser lists every app that accepts
                // this MIME type.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(type);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
                // The read grant lets the receiving app open the content or FileProvider URI,
                // which it could not otherwise read.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // resolveActivity returns null when nothing matches. startActivity would then
                // throw ActivityNotFoundException, so this case shows the toast instead.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(Intent.createChooser(intent, "Share image using"));
                    // Success here means only that the chooser was started, not that anything was
                    // sent.
                    shareResult = new ShareResult(ShareMethod.SNAPCHAT, true);
                } else {
                    shareResult = new ShareResult(ShareMethod.SNAPCHAT, false,
                            new ToastViewModel("Your device does not have any application which can perform share",
                                    Toast.LENGTH_SHORT));
                }
            }
        }

        // postValue delivers the value through the main thread after this method returns. A new
        // LiveData per call gives each share exactly one result.
        shareResultLiveData.postValue(shareResult);
        return shareResultLiveData;
    }

    /**
     * Treats a NameNotFoundException from getPackageInfo as "not installed". Any other outcome
     * counts as installed.
     */
    private boolean isSnapchatInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean applicationInstalled;
        try {
            packageManager.getPackageInfo("com.snapchat.android",
                    PackageManager.GET_ACTIVITIES);
            applicationInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            applicationInstalled = false;
        }

        return applicationInstalled;
    }
}
