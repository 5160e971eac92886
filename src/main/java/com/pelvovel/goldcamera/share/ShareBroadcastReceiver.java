/*
 * Receives the chooser's broadcast after the user picks a share target and reports a
 * SharePostEvent pairing the stored source with the chosen component. It unregisters itself before
 * anything else, so it handles at most one broadcast per registration. This is why MoreSharer
 * ignores the IllegalArgumentException when it later tries to unregister it.
 */
package com.pelvovel.goldcamera.share;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pelvovel.goldcamera.GoldCamera;

public class ShareBroadcastReceiver extends BroadcastReceiver {
    private String source;

    public ShareBroadcastReceiver(String source) {
        this.source = source;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.unregisterReceiver(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ComponentName clickedComponent =
                    intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
            // The chosen component is read only from API 22; no event is sent when it is missing
            // or when no source was given, and flattenToShortString gives the package/class form.
            if (clickedComponent != null && source != null) {
                GoldCamera.getInstance()
                        .getPlatform()
                        .getUserEventReporter()
                        .reportEvent(new SharePostEvent(source,
                                clickedComponent.flattenToShortString()));
            }
        }
    }
}
