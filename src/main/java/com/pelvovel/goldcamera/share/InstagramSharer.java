/*
 * Shares a photo or video directly to the Instagram app, or explains why it cannot. shareViaIntent
 * first checks that the package is installed and then that its ApplicationInfo is enabled. Only
 * then does it send an ACTION_SEND intent pinned to that package and post a successful
 * ShareResult. Otherwise it posts a failed ShareResult with a DialogViewModel. The positive button
 * opens the app's settings page if the app is installed but disabled, or the store listing if it
 * is not installed; the negative button cancels. The dialog is only described here, and the caller
 * observing the LiveData has to display it.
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

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.DialogViewModel;

public class InstagramSharer implements Sharer {
    @Override
    public ShareMethod getShareMethod() {
        return ShareMethod.INSTAGRAM;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Returns null instead of throwing when the package is absent, so a package removed between
     * the install check and this lookup falls into the disabled dialog.
     */
    private ApplicationInfo findInstagramInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationInfo("com.instagram.android", 0);
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return null;
    }

    private LiveData<ShareResult> shareViaIntent(Activity activity,
                                                 String filePath,
                                                 String mimeType) {
        MutableLiveData<ShareResult> shareResult = new MutableLiveData<>();
        if (isInstagramInstalled(activity)) {
            ApplicationInfo ai = findInstagramInfo(activity);
            // enabled is false when the app has been disabled on the device; ai is null only when
            // the lookup failed.
            if (ai != null && ai.enabled) {
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(mimeType);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // setPackage skips the chooser and targets Instagram directly; success is posted
                // as soon as the activity starts, not after anything is posted.
                intent.setPackage("com.instagram.android");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(filePath));
                activity.startActivity(intent);
                shareResult.postValue(new ShareResult(getShareMethod(), true));
            } else {
                DialogViewModel dialogViewModel = new DialogViewModel();
                dialogViewModel.setTitle("Instagram not enabled?");
                dialogViewModel.setMessage("Instagram in not enabled for this device. Click on " +
                        "Goto Settings to enable Instagram.");
                // The settings intent opens the app details page for the package through the
                // package: URI scheme, where the app can be re-enabled.
                dialogViewModel.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_POSITIVE,
                        "Goto Settings",
                        (dialogInterface, i) -> {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.parse("package:com.instagram.android");
                            intent.setData(uri);
                            activity.startActivity(intent);
                            dialogInterface.dismiss();
                        }));
                dialogViewModel.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_NEGATIVE,
                        "Cancel", (dialogInterface, i) -> dialogInterface.cancel()));
                dialogViewModel.setCancelable(true);
                shareResult.postValue(new ShareResult(getShareMethod(), false, dialogViewModel));
            }
        } else {
            DialogViewModel dialogViewModel = new DialogViewModel();
            dialogViewModel.setTitle("Instagram not installed?");
            dialogViewModel.setMessage("Instagram is not installed in your device. Please go " +
                    "to Playstore to download Instagram.");
            dialogViewModel.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_POSITIVE,
                    "Goto Store",
                    (dialogInterface, i) -> {
                        final String appPackageName = "com.instagram.android";
                        // The market: URI is handled by an installed store app; if none handles
                        // it, ActivityNotFoundException leads to the web store page instead.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + appPackageName));
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        dialogInterface.dismiss();
                    }));
            dialogViewModel.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_NEGATIVE,
                    "Cancel", (dialogInterface, i) -> dialogInterface.cancel()));
            dialogViewModel.setCancelable(true);
            shareResult.postValue(new ShareResult(getShareMethod(), false, dialogViewModel));
        }
        return shareResult;
    }

    private boolean isInstagramInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean installed;
        try {
            // Only whether the lookup throws matters; the returned PackageInfo is discarded.
            packageManager.getPackageInfo("com.instagram.android", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    @Override
    public LiveData<ShareResult> share(Activity activity, String filePath, String shareExtra) {
        return shareViaIntent(activity, filePath, "image/*");
    }

    @Override
    public LiveData<ShareResult> shareVideo(Activity activity, String filePath) {
        return shareViaIntent(activity, filePath, "video/*");
    }
}
