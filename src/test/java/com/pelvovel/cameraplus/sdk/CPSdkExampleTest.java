/*
 * Runs the SDK's public entry sequence end to end: it initialises the SDK, checks in at a
 * location, renders the first frame of the first place found, and merges that frame with a plain
 * grey JPEG written to the cache directory. Each step starts inside the previous step's callback,
 * so the order is fixed by the nesting. The merged bitmap crosses threads through an
 * AtomicReference that the test waits on before checking its width and one pixel.
 */
package com.pelvovel.cameraplus.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.platform.SdkEnvironment;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

/** The README's CPSdk example, as written there, against the stand-in server. */
public class CPSdkExampleTest extends SdkTestBase {

    @Test
    public void readmeExampleChecksInRendersAFilterAndMergesItWithAPhoto() throws Exception {
        Context context = app;
        File photo = new File(app.getCacheDir(), "photo.jpg");
        // A single flat colour means any non-grey pixel at the checked spot can only have come
        // from the frame.
        Bitmap grey = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            grey.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The merge callback runs off the main thread, so the result is handed back through an
        // atomic reference.
        AtomicReference<Bitmap> result = new AtomicReference<>();

        // The SDK is initialised before any other CPSdk call.
        CPSdk.init(context, "partner-dev-key", "partner-dev-secret", SdkEnvironment.DEVELOPMENT);

        GeoLocation here = new GeoLocation();
        here.setLatitude(52.5163);
        here.setLongitude(13.3777);
        CPSdk.updateCheckin(here).getCheckin().observeForever(checkin -> {
            if (checkin == null) {
                return; // no answer: try again later
            }
            FrameInfo frame = checkin.getPois().get(0).getFrameInfoList().get(0);
            CPSdk.renderFilter(frame, ScreenOrientation.PORTRAIT, (filter, code, error) -> {
                // "200": filter.getPath() is the rendered frame; this runs off the main thread
                CPSdk.mergeFilterWithPhoto(context, filter, Uri.fromFile(photo), ScreenOrientation.PORTRAIT,
                        (merged, mergeCode, mergeError) -> result.set(merged));
            });
        });

        await("the merged photo", () -> result.get() != null);
        Bitmap merged = result.get();
        // The photo is 480 wide, yet the merged image is 1080 wide, so the output size does not
        // follow the photo's size.
        assertEquals(1080, merged.getWidth());
        // The sampled pixel is 40 from the left edge and 200 from the bottom, inside the area the
        // frame covers.
        assertNotEquals("the frame lies over the photo", Color.GRAY, merged.getPixel(40, merged.getHeight() - 200));
    }
}
