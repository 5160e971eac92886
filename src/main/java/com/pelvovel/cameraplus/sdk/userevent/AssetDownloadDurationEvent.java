/*
 * An uploadable session event whose value is the duration it was given, as text.
 */
package com.pelvovel.cameraplus.sdk.userevent;

public class AssetDownloadDurationEvent extends SessionEvent {
    public AssetDownloadDurationEvent(long duration){
        setEventName("duration_asset_download");
        // Decimal text, for example 1500 becomes "1500".
        setEventValue(Long.toString(duration));
    }

    @Override
    public void process(UserEventReporter userEventReporter) {
        super.process(userEventReporter);
        userEventReporter.uploadEvent(this);
    }
}
