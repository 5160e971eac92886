/*
 * Both share and shareVideo go through shareViaIntent with a different MIME type. It looks up
 * Twitter's ApplicationInfo and either starts an ACTION_SEND aimed at that package or builds a
 * DialogViewModel for the caller to show. The returned LiveData gets one ShareResult: true once
 * the intent starts, or false carrying the dialog. Nothing is started for a result, so
 * onActivityResult does nothing.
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

/**
 * Sends the file with a text and hashtags straight to the Twitter app, the way InstagramSharer
 * does. A missing app leads to the store, a disabled one to its settings page.
 */
public class TwitterSharer implements Sharer {
    /**
     * One package id serves the lookup, the intent target, the settings Uri and both store Uris.
     */
    private static final String TWITTER_PACKAGE = "com.twitter.android";
    private final String text;
    private final String hashtags;

    public TwitterSharer(String text, String hashtags) {
        this.text = text;
        this.hashtags = hashtags;
    }

    @Override
    public ShareMethod getShareMethod() {
        return ShareMethod.TWITTER;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public LiveData<ShareResult> share(Activity activity, String watermarkedPhotoUri, String watermarkedPhotoPath) {
        return shareViaIntent(activity, watermarkedPhotoUri, "image/*");
    }

    @Override
    public LiveData<ShareResult> shareVideo(Activity activity, String videoUri) {
        return shareViaIntent(activity, videoUri, "video/*");
    }

    /**
     * Builds a fresh LiveData each call, so each share gets its own single result.
     */
    private LiveData<ShareResult> shareViaIntent(Activity activity, String uri, String mimeType) {
        MutableLiveData<ShareResult> shareResult = new MutableLiveData<>();
        ApplicationInfo info = findTwitterInfo(activity);
        // A disabled app is installed but can't take the intent, so it joins the missing case in
        // the dialog branch.
        if (info != null && info.enabled) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mimeType);
            // Lets Twitter read a content Uri this app owns; setFlags replaces any flags already
            // on the intent.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setPackage(TWITTER_PACKAGE);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
            // trim drops the joining space when one part is empty: "Hi" and "" give "Hi".
            intent.putExtra(Intent.EXTRA_TEXT, (text + " " + hashtags).trim());
            activity.startActivity(intent);
            // postValue delivers later on the main thread, so an observer added after return still
            // gets it. True means only that the intent started, not that a tweet was posted.
            shareResult.postValue(new ShareResult(getShareMethod(), true));
            return shareResult;
        }
        DialogViewModel dialogViewModel = new DialogViewModel();
        // Non-null info here means installed but disabled.
        if (info != null) {
            dialogViewModel.setTitle("Twitter not enabled?");
            dialogViewModel.setMessage("Twitter in not enabled for this device. Click on " +
                    "Goto Settings to enable Twitter.");
            dialogViewModel.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_POSITIVE,
                    "Goto Settings", (dialogInterface, i) -> {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + TWITTER_PACKAGE));
                        activity.startActivity(intent);
                        dialogInterface.dismiss();
                    }));
        } else {
            dialogViewModel.setTitle("Twitter not installed?");
            dialogViewModel.setMessage("Twitter is not installed in your device. Please go " +
                    "to Playstore to download Twitter.");
            dialogViewModel.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_POSITIVE,
                    "Goto Store", (dialogInterface, i) -> {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + TWITTER_PACKAGE)));
                        } catch (ActivityNotFoundException anfe) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + TWITTER_PACKAGE)));
                        }
                        dialogInterface.dismiss();
                    }));
        }
        // Both dialogs get this Cancel button, and back or an outside tap also cancels.
        dialogViewModel.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_NEGATIVE,
                "Cancel", (dialogInterface, i) -> dialogInterface.cancel()));
        dialogViewModel.setCancelable(true);
        shareResult.postValue(new ShareResult(getShareMethod(), false, dialogViewModel));
        return shareResult;
    }

    /**
     * Returns null when the package is not installed.
     */
    private ApplicationInfo findTwitterInfo(Context context) {
        // NameNotFoundException means not installed, which callers read as null.
        try {
            return context.getPackageManager().getApplicationInfo(TWITTER_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException ignore) {
            return null;
        }
    }
}
