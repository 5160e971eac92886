/*
 * Tests the page loader with a frame loader that never answers on its own: each loadFrame call
 * queues its answer in pending, so each test chooses the order in which frames arrive. A frame
 * with id 2 always completes with null, which is how a failed load is signalled here. After
 * running answers, each test idles the main looper so posted values are delivered, then reads the
 * published page list and the all-processed flag.
 */
package com.pelvovel.goldcamera.framepager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.frame.FrameLoader;
import com.pelvovel.cameraplus.sdk.render.FrameCacheRepository;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerCacheRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The page loader's rules: frames that fail to load are left out, the rest keep the place's order, and a load ends. */
@RunWith(RobolectricTestRunner.class)
public class FramePageLoaderTest {
    /**
     * Holds one answer per loadFrame call, in call order. In these tests, index i is the i-th
     * frame requested.
     */
    private final List<Runnable> pending = new ArrayList<>();

    /** Frames come back in the order the test answers them; frame 2 fails to load. */
    private final FrameLoader frameLoader = new FrameLoader(null, null, null, null) {
        @Override
        public void loadFrame(FrameInfo frameInfo, SpaceTimeLocation spaceTimeLocation, Callback<Frame> callback) {
            // Completion is deferred until the test runs this runnable. Id 2 yields null, meaning
            // a failed load; every other id yields a Frame wrapping its FrameInfo.
            pending.add(() -> callback.onComplete(frameInfo.getId() == 2 ? null : new Frame(frameInfo)));
        }
    };

    /**
     * Both cache repositories are built on the Robolectric application.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final FramePageLoader loader = new FramePageLoader(frameLoader, new FrameCacheRepository(context, null),
            new StickerCacheRepository(context, null), null);

    /**
     * Builds a place whose frame list holds the given ids in argument order. With no arguments the
     * list is empty.
     */
    private PointOfInterest place(int... frameIds) {
        ArrayList<FrameInfo> frames = new ArrayList<>();
        for (int id : frameIds) {
            FrameInfo frameInfo = new FrameInfo();
            frameInfo.setId(id);
            frames.add(frameInfo);
        }
        PointOfInterest poi = new PointOfInterest();
        poi.setName("place");
        poi.setFrameInfoList(frames);
        return poi;
    }

    /**
     * Reads the list published so far, checks that every page is an IMAGE page, and returns the
     * frame ids. It throws if nothing has been published yet.
     */
    private List<Integer> ids(LiveData<List<FramePage>> pages) {
        List<Integer> ids = new ArrayList<>();
        for (FramePage page : pages.getValue()) {
            assertEquals(FramePage.FrameType.IMAGE, page.getFrameType());
            ids.add(page.getFrame().getFrameInfo().getId());
        }
        return ids;
    }

    @Test
    public void pagesComeInThePlacesOrderWithoutTheFramesThatFailed() {
        // Three frames are requested, so pending.get(0), get(1) and get(2) answer ids 1, 2 and 3.
        LiveData<List<FramePage>> pages = loader.loadFramePages(place(1, 2, 3), ScreenOrientation.PORTRAIT, null, false);
        // Observing forever keeps both LiveData active for the whole test.
        pages.observeForever(list -> { });
        loader.areAllPagesProcessed().observeForever(done -> { });
        // a later frame waits for the ones before it: a published list only grows at its end
        pending.get(2).run();
        shadowOf(Looper.getMainLooper()).idle();
        // Frame 3 has loaded, but frames 1 and 2 are still open, so nothing is published.
        assertNull(pages.getValue());
        // Frame 1 is published at once. Frame 2 is still pending, so the load is not finished.
        pending.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1), ids(pages));
        assertEquals(false, loader.areAllPagesProcessed().getValue());

        // Frame 2 fails and is left out, which releases the waiting frame 3: the list becomes [1,
        // 3] and the load is done.
        pending.get(1).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1, 3), ids(pages));
        assertTrue(loader.areAllPagesProcessed().getValue());
    }

    @Test
    public void anEarlierPlaceFinishingDoesNotEndTheLatestLoad() {
        loader.areAllPagesProcessed().observeForever(done -> { });
        loader.loadFramePages(place(1), ScreenOrientation.PORTRAIT, null, false);
        // another place's frames start loading before the first place's are done
        LiveData<List<FramePage>> pages = loader.loadFramePages(place(3), ScreenOrientation.PORTRAIT, null, false);
        pages.observeForever(list -> { });
        // This answers place(1)'s frame. The latest load, place(3), is still open, so the flag
        // stays false.
        pending.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, loader.areAllPagesProcessed().getValue());

        // The answer for frame 3 ends the latest load.
        pending.get(1).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(3), ids(pages));
        assertTrue(loader.areAllPagesProcessed().getValue());
    }

    @Test
    public void aPlaceWithNoFramesGivesAnEmptyListAtOnce() {
        // No frame is ever requested, yet after one idle the list is empty and the load counts as
        // done.
        LiveData<List<FramePage>> pages = loader.loadFramePages(place(), ScreenOrientation.PORTRAIT, null, false);
        pages.observeForever(list -> { });
        loader.areAllPagesProcessed().observeForever(done -> { });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pages.getValue().isEmpty());
        assertTrue(loader.areAllPagesProcessed().getValue());
    }
}
