/*
 * Opens the system share chooser for a photo or video and, on API 22 and later, learns which app
 * the user picked. shareViaIntent builds an ACTION_SEND intent for the file URI. On newer devices
 * it registers a ShareBroadcastReceiver for a private action and gives the chooser a PendingIntent
 * for that action. The selection then comes back as a broadcast, which the receiver turns into a
 * SharePostEvent tagged with the given source. The static fields remember the latest receiver so
 * the next share can unregister one that never fired. Older devices get a plain chooser with no
 * reporting.
 */
package com.pelvovel.goldcamera.share;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.ToastViewModel;

import java.lang.ref.WeakReference;
import java.util.List;

public class MoreSharer implements Sharer {
    // One pending chooser receiver across instances, since callers make a new MoreSharer for
    // every share.
    private static BroadcastReceiver shareReceiver;
    /**
     * Held weakly so the static field does not keep a finished activity from being collected; once
     * it has been collected, the old receiver is not unregistered here.
     */
    private static WeakReference<Activity> receiverActivity;

    @Override
    public ShareMethod getShareMethod() {
        return ShareMethod.MORE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    private LiveData<ShareResult> shareViaIntent(Activity activity, String filePath, String source,
                                                 String mimeType) {
        MutableLiveData<ShareResult> shareResult = new MutableLiveData<>();
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri uri = Uri.parse(filePath);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(mimeType);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            // createChooser with an IntentSender exists only from API 22, so the selection
            // callback is limited to those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // A new receiver is registered for each share. It unregisters itself on the first
                // broadcast it gets; an earlier one still registered is unregistered here.
                Activity previous = receiverActivity != null ? receiverActivity.get() : null;
                if (shareReceiver != null && previous != null) {
                    try {
                        previous.unregisterReceiver(shareReceiver);
                    } catch (IllegalArgumentException ignored) {
                        // Already unregistered itself.
                    }
                }
                BroadcastReceiver receiver = new ShareBroadcastReceiver(source);
                shareReceiver = receiver;
                receiverActivity = new WeakReference<>(activity);
                // Request code 0 with FLAG_UPDATE_CURRENT makes every share reuse and update the
                // same PendingIntent instead of creating a new one.
                PendingIntent pendingIntent =
                        PendingIntent.getBroadcast(activity, 0,
                                new Intent("com.pelvovel.goldcamera.SHARE_ACTION"),
                                PendingIntent.FLAG_UPDATE_CURRENT);
                // Registered before the chooser starts so the broadcast sent when the user picks a
                // target is not missed.
                activity.registerReceiver(receiver,
                        new IntentFilter("com.pelvovel.goldcamera.SHARE_ACTION"));
                Intent shareIntent =
                        Intent.createChooser(intent,
                                "Share image using",
                                pendingIntent.getIntentSender());
                // Each package returned by this query is granted read access to the URI, on top of
                // the flag set on the intent.
                List<ResolveInfo> resInfoList =
                        activity.getPackageManager()
                                .queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    activity.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                activity.startActivity(shareIntent);
            } else {
                activity.startActivity(Intent.createChooser(intent, "Share image using"));
            }
            // Posted right after starting the chooser, so success means it opened; the chosen app
            // reaches only the event reporter, never this LiveData.
            shareResult.postValue(new ShareResult(getShareMethod(), true));
        } else {
            shareResult.postValue(new ShareResult(getShareMethod(), false,
                    new ToastViewModel("Your device does not have any application which can perform share", Toast.LENGTH_SHORT)));
        }
        return shareResult;
    }

    @Override
    public LiveData<ShareResult> share(Activity activity, String filePath, String shareExtra) {
        // A null source means the receiver sends no event for this share.
        return shareViaIntent(activity, filePath, null, "image/*");
    }

    public LiveData<ShareResult> share(Activity activity, String filePath, String shareExtra,
                                       String caption) {
        // shareExtra, not caption, becomes the event source.
        return shareViaIntent(activity, filePath, shareExtra, "image/*");
    }

    @Override
    public LiveData<ShareResult> shareVideo(Activity activity, String filePath) {
        return shareViaIntent(activity, filePath, null, "video/*");
    }

    public LiveData<ShareResult> shareVideo(Activity activity, String filePath, String caption) {
        // Here the caption string is passed as the event source.
        return shareViaIntent(activity, filePath, caption, "video/*");
    }

}
