/*
 * Turns the stream of alert types from an AlertMonitor into a stream of ready-to-show AlertBox
 * objects. The constructor loads the loading titles and descriptions from resources and wraps the
 * monitor's LiveData with Transformations.map, so createAlertBox converts each new type into a
 * box. Each box has a fixed title, color, HTML-parsed description and icon name. Only the
 * filter-loading box varies: it picks a random title and description pair from the resource
 * arrays.
 */
package com.pelvovel.goldcamera.alertbox;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;

import com.pelvovel.goldcamera.root.R;

import java.util.Random;

public class AlertBoxController {
    /**
     * Mapped view of the monitor's alert types; its value is null whenever the monitor emits None.
     */
    private LiveData<AlertBox> alertBox;
    private String[] loadingTitles;
    private String[] loadingDescriptions;
    private Random random;

    public AlertBoxController(Context context, AlertMonitor alertMonitor) {
        loadingTitles = context.getResources().getStringArray(R.array.loading_titles);
        loadingDescriptions = context.getResources().getStringArray(R.array.loading_descriptions);
        // The mapping function only runs when the source emits while this LiveData is observed, so
        // random, assigned just below, is set before any observer can attach.
        alertBox = Transformations.map(alertMonitor.getAlertBox(), alertType -> createAlertBox(alertType));
        random = new Random();
    }

    public LiveData<AlertBox> getAlertBox() {
        return alertBox;
    }

    /**
     * Uses one index for both arrays so the title and description stay paired. The range is the
     * shorter array's length: with 5 titles and 3 descriptions the index is 0 to 2. If either
     * array is empty, nextInt(0) throws IllegalArgumentException.
     */
    private AlertBox createFilterLoadingBox() {
        int length = loadingTitles.length > loadingDescriptions.length ? loadingDescriptions.length : loadingTitles.length;
        int index = random.nextInt(length);
        String title = loadingTitles[index];
        int color = Color.parseColor("#073D5B");
        Spanned description = Html.fromHtml(loadingDescriptions[index]);
        return new AlertBox(AlertType.FilterLoading, title, color, description, "ic_filter_loading");
    }

    /**
     * None falls to the default branch and yields null, so observers of getAlertBox receive null
     * when no alert applies.
     */
    private AlertBox createAlertBox(AlertType alertType) {
        switch (alertType) {
            case LocationPermissionDenied:
                return createLocationPermissionDeniedBox();
            case NoInternetConnection:
                return createNoInternetConnectionBox();
            case LocationServiceOff:
                return createLocationServiceOffBox();
            case LocationNotDetermined:
                return createLocationNotDeterminedBox();
            case GeneralNetworkError:
                return createGeneralNetworkErrorBox();
            case PoorInternetConnection:
                return createPoorInternetConnectionBox();
            case FilterLoading:
                return createFilterLoadingBox();
            case NoExifLocation:
                return createNoExifLocationBox();
            default:
                return null;
        }
    }

    /**
     * GeneralNetworkError reuses the filter-loading color and icon name.
     */
    private AlertBox createGeneralNetworkErrorBox() {
        int color = Color.parseColor("#073D5B");
        Spanned description = Html.fromHtml("We are having trouble connecting. We will keep trying- please check back shortly.");
        return new AlertBox(AlertType.GeneralNetworkError, "Hmmm...", color, description, "ic_filter_loading");
    }

    private AlertBox createLocationNotDeterminedBox() {
        int color = Color.parseColor("#475D9F");
        Spanned description = Html.fromHtml("Oh snap! We're still trying to pinpoint your location.  Check back in a little while.");
        return new AlertBox(AlertType.LocationNotDetermined, "CANNOT DETERMINE LOCATION", color, description, "ic_location_not_determined");
    }

    private AlertBox createLocationPermissionDeniedBox() {
        int color = Color.parseColor("#E97924");
        // The bold markup comes through as styled spans in the returned Spanned, and the text
        // invites a tap, which AlertTapHandler turns into a permission request or a trip to the
        // permission settings.
        Spanned description = Html.fromHtml("<b>TAP HERE</b> to get custom overlays for your location.");
        return new AlertBox(AlertType.LocationPermissionDenied, "ENABLE LOCATION SERVICES", color, description, "ic_location_permission_denied");
    }

    private AlertBox createLocationServiceOffBox() {
        int color = Color.parseColor("#C6AB2E");
        Spanned description = Html.fromHtml("Oops!  To use this feature your location services need to be turned on.  <b>TAP HERE</b>");
        return new AlertBox(AlertType.LocationServiceOff, "LOCATION SERVICES OFF", color, description, "ic_location_service_off");
    }

    /**
     * Shares the location-not-determined color and icon; a tap turns time travel off through
     * AlertTapHandler when a toggler was supplied.
     */
    private AlertBox createNoExifLocationBox() {
        int color = Color.parseColor("#475D9F");
        Spanned description = Html.fromHtml("We can't determine where this photo was taken. For more filters turn off \"Use Photo Information\".");
        return new AlertBox(AlertType.NoExifLocation, "Uh-Oh", color, description, "ic_location_not_determined");
    }

    private AlertBox createNoInternetConnectionBox() {
        int color = Color.parseColor("#8C1841");
        Spanned description = Html.fromHtml("Uh oh! Check back when you're connected to access the list of places nearby.");
        return new AlertBox(AlertType.NoInternetConnection, "NOT CONNECTED", color, description, "ic_no_internet_connection");
    }

    private AlertBox createPoorInternetConnectionBox() {
        int color = Color.parseColor("#073D5B");
        Spanned description = Html.fromHtml("We're refining results for you.");
        return new AlertBox(AlertType.PoorInternetConnection, "JUST A SECOND", color, description, "ic_poor_internet_connection");
    }
}
