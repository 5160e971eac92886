package com.pelvovel.goldcamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvovel.cameraplus.sdk.exif.ExifMetadata;
import com.pelvovel.cameraplus.sdk.post.PostEntity;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.camera.preview.ARPreviewState;
import com.pelvovel.goldcamera.framepager.FramePage;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.FileUtils;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.function.BooleanSupplier;

import stubs.media.StandInMediaStore;

/**
 * Capture on the camera screen: photos and videos, plain, on a place's frame and in AR, end in the gallery (the
 * media provider stand-in) as real JPEG and MP4 files.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest extends CameraScreen {
    private static final String FRAMED_PLACE = "Museum Island 1.02 miles";

    @Before
    public void setUpPhone() {
        // a first use of the native graphics on the main thread (see GalleryPhone)
        Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565).copyPixelsToBuffer(ShortBuffer.allocate(1));
        // The host's FFmpeg natives: on x86, swscale 4.2.2 splits the chroma of 720-wide NV21 frames with aligned
        // stores at addresses that are not aligned, and the VM dies (SIGSEGV); its plain C code runs instead.
        avutil.av_force_cpu_flags(0);
        StandInMediaStore.install();
    }

    /** Waits for a row in the media provider's table and gives the newest one's Uri. */
    private Uri awaitSaved(Uri table) throws InterruptedException {
        Uri[] newest = new Uri[1];
        waitFor(() -> {
            try (Cursor cursor = camera.getContentResolver().query(table, new String[]{"_id"}, null, null, "_id DESC")) {
                newest[0] = cursor != null && cursor.moveToFirst() ? ContentUris.withAppendedId(table, cursor.getLong(0)) : null;
            }
            return newest[0] != null;
        });
        return newest[0];
    }

    private File file(Uri media) {
        return new File(FileUtils.getRealPathFromUri(media, camera));
    }

    /** The post the app keeps for the path, once the stand-in server has given it its id. */
    private PostEntity post(String path) throws InterruptedException {
        PostEntity[] post = new PostEntity[1];
        waitFor(() -> {
            Thread reader = new Thread(() -> post[0] = GoldCamera.getInstance().getPlatform().getPostRepository().getPost(path));
            reader.start();
            try {
                reader.join();
            } catch (InterruptedException e) {
                return false;
            }
            return post[0] != null && post[0].getPostId() > 0;
        });
        return post[0];
    }

    private void waitForFrame(int id) throws InterruptedException {
        waitFor(() -> pager().getCurrentPage().getValue() != null && pager().getCurrentPage().getValue().getFrame() != null
                && pager().getCurrentPage().getValue().getFrame().getFrameInfo().getId() == id);
    }

    private String recordState() {
        Object state = ReflectionHelpers.getField(camera, "recordState");
        return String.valueOf(state);
    }

    /**
     * Runs the main looper a task at a time until the condition holds, up to 30 s: while recording, the screen's
     * timer posts itself again at once, so the looper is never idle.
     */
    private void pump(BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** Records about two seconds with the bottom bar's button, in video mode. */
    private File recordVideo() throws Exception {
        click(bottomBar(R.id.imagebutton_bottombar_videomode));
        waitFor(() -> request() != null
                && request().get(CaptureRequest.CONTROL_AF_MODE) == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        assertTrue(bottomBar(R.id.cameraButton).performClick());
        pump(() -> recordState().equals("RECORDING"));
        long end = System.currentTimeMillis() + 2000;
        pump(() -> System.currentTimeMillis() > end);
        assertTrue(bottomBar(R.id.cameraButton).performClick());
        pump(() -> recordState().equals("IDLE"));
        return file(awaitSaved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
    }

    /** An MP4 of video frames; returns its number of audio channels. */
    private static int assertMp4(File video) throws Exception {
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video)) {
            grabber.start();
            assertTrue(grabber.getFormat(), grabber.getFormat().contains("mp4"));
            assertTrue(grabber.getLengthInVideoFrames() > 5);
            assertTrue(grabber.getImageWidth() > 0 && grabber.getImageHeight() > 0);
            int channels = grabber.getAudioChannels();
            grabber.stop();
            return channels;
        }
    }

    private static boolean near(int color, int red, int green, int blue) {
        return Math.abs(Color.red(color) - red) < 24 && Math.abs(Color.green(color) - green) < 24
                && Math.abs(Color.blue(color) - blue) < 24;
    }

    @Test
    public void aPhotoIsSavedUprightToTheGalleryWithThePlaceInItsExif() throws Exception {
        // the first fix comes before the app's first check-in, which registers the user there
        locate(52.516275, 13.377704);
        startCamera();
        waitFor(() -> GoldCamera.getInstance().getUserRepository().getUser().getSessionId() != null);
        click(bottomBar(R.id.cameraButton));
        Uri saved = awaitSaved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        File photo = file(saved);
        Bitmap picture = BitmapFactory.decodeFile(photo.getPath());
        assertTrue(picture.getHeight() > picture.getWidth());
        // the stand-in camera's sky, with no frame drawn over it
        assertTrue(near(picture.getPixel(picture.getWidth() - 5, picture.getHeight() - 5), 90, 160, 230));
        double[] place = new ExifInterface(photo.getPath()).getLatLong();
        assertEquals(52.516275, place[0], 1e-4);
        assertEquals(13.377704, place[1], 1e-4);
    }

    @Test
    public void aPhotoOnAPlacesFrameCarriesTheFrameItsInformationAndItsPost() throws Exception {
        startCamera();
        choosePlace(FRAMED_PLACE);
        waitForFrame(1021);
        click(bottomBar(R.id.cameraButton));
        Uri saved = awaitSaved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        File photo = file(saved);
        Bitmap picture = BitmapFactory.decodeFile(photo.getPath());
        // the frame's blue band along the bottom
        assertTrue(near(picture.getPixel(picture.getWidth() - 5, picture.getHeight() - 5), 32, 96, 208));
        ExifMetadata metadata = ExifMetadata.deserialize(
                new ExifInterface(photo.getPath()).getAttribute(ExifInterface.TAG_USER_COMMENT));
        assertEquals(1021, metadata.getFrameId());
        assertEquals(1021, post(saved.toString()).getFrameId());
    }

    @Test
    public void aVideoOnAPlacesStickerIsRecordedWithSoundAndKeptWithItsPost() throws Exception {
        startCamera();
        choosePlace(FRAMED_PLACE);
        waitForFrame(1021);
        waitFor(() -> pager().getPages().getValue().size() == 6);
        RecyclerView frames = camera.findViewById(R.id.frameRecyclerView);
        frames.scrollBy(frames.getWidth(), 0);
        waitFor(() -> currentPage() == FramePage.FrameType.STICKER);
        File video = recordVideo();
        assertTrue(assertMp4(video) > 0);
        // the stand-in camera's grey ramp runs across its 1280x720 frames; the video keeps their centre 960x720,
        // turned upright, so its row 100 shows the ramp at x = 160 + 100 (luma 52 of 255, 42 in full range)
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video)) {
            grabber.setPixelFormat(avutil.AV_PIX_FMT_GRAY8);
            grabber.start();
            Frame frame = grabber.grabImage();
            int luma = ((ByteBuffer) frame.image[0]).get(100 * frame.imageStride + frame.imageWidth / 2) & 0xff;
            assertEquals(42, luma, 10);
            grabber.stop();
        }
        assertEquals(1022, post(video.toString()).getFrameId());
    }

    @Test
    public void anArPlaceTakesItsPhotoAndVideoFromTheArPreview() throws Exception {
        startCamera();
        choosePlace("Brandenburg Gate AR 0.00 miles");
        waitFor(() -> currentPage() == FramePage.FrameType.AR);
        // the AR preview shows once its session runs; the shutter takes its picture from there
        waitFor(() -> {
            Object state = ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "previewController"), "state");
            return state instanceof ARPreviewState && "SHOWING".equals(ReflectionHelpers.getField(state, "phase").toString());
        });
        click(bottomBar(R.id.cameraButton));
        assertNotNull(BitmapFactory.decodeFile(file(awaitSaved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)).getPath()));

        assertMp4(recordVideo());
    }

    @Test
    public void aVideoWhoseFileCannotBeOpenedEndsItsStartAndTheNextVideoIsRecorded() throws Exception {
        startCamera();
        // a plain file where the app's video folder should be, so the recorder cannot open the MP4
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        click(bottomBar(R.id.imagebutton_bottombar_videomode));
        waitForRequest(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        assertTrue(bottomBar(R.id.cameraButton).performClick());
        assertEquals("STARTING", recordState());
        View blocking = camera.findViewById(R.id.recordingBlockingView);
        waitFor(() -> recordState().equals("IDLE") && blocking.getVisibility() == View.GONE);
        assertTrue(folder.delete());
        assertTrue(assertMp4(recordVideo()) > 0);
    }
}
