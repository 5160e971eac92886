/*
 * Records showing or hiding the geo feature, on the camera or the gallery, as a name-only event.
 */
package com.pelvovel.cameraplus.sdk.userevent;

public class GeoFeatureEvent extends SessionEvent {
    public GeoFeatureEvent(boolean visible,boolean inCamera){
        // For example, visible=false and inCamera=true give "geo_feature_hide_on_camera".
        setEventName(inCamera ? visible ? "geo_feature_show_on_camera" : "geo_feature_hide_on_camera"
                : visible ?  "geo_feature_show_on_gallery" : "geo_feature_hide_on_gallery");
    }

    @Override
    public void process(UserEventReporter userEventReporter) {
        super.process(userEventReporter);
        userEventReporter.uploadEvent(this);
    }
}
