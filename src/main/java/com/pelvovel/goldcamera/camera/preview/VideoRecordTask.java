/*
 * Records preview frames and microphone audio into an mp4 file with FFmpeg through JavaCV. start
 * builds an FFmpeg filter chain and a recorder on the processing handler. onImageAvailable
 * converts each camera image to NV21, pushes it through the filter and writes the filtered frames,
 * stamped from a clock that starts only after the first frames have passed. Audio is read on its
 * own single-thread executor. pause, resume and stop move a volatile state that the image path,
 * the audio loop and the processing handler all read, and stop drains the audio, closes the filter
 * and recorder, then reports the duration.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.Image;
import android.media.MediaRecorder;
import android.util.Range;
import android.util.Size;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameFilter;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameFilter;
import org.bytedeco.javacv.FrameRecorder;

import timber.log.Timber;

public class VideoRecordTask {
    /**
     * Only IDLE allows start, only RECORDING lets frames through and allows pause, and only PAUSED
     * allows resume. The audio loop runs while RECORDING, PAUSED or RESUMING, and DONE follows a
     * finished stop or a failed start.
     */
    private enum RecordState {
        IDLE, STARTING, RECORDING, PAUSED, RESUMING, STOPPING, DONE
    }

    private byte[] nv21Buffer;
    private byte[] rowStrideBuffer;
    private Frame frame;

    private FFmpegFrameRecorder recorder;
    private FFmpegFrameFilter filter;
    private Callback<Boolean> startCallback;
    private Callback<Void> stopCallback;

    private long recordStartNanos;
    private int frameCount;
    private long durationMillis;
    private ScreenOrientation orientation;

    private PreviewResources environment;
    private volatile RecordState state;
    private ExecutorService audioExecutor;
    private File outputFile;
    private File overlayFile;

    public VideoRecordTask(PreviewResources environment, File outputFile, File overlayFile, ScreenOrientation orientation, Callback<Boolean> startCallback, Callback<Void> stopCallback) {
        this.environment = environment;
        this.outputFile = outputFile;
        this.overlayFile = overlayFile;
        this.orientation = orientation;
        this.startCallback = startCallback;
        this.stopCallback = stopCallback;
        this.state = RecordState.IDLE;

        Size size = environment.getSize();
        // YUV_420_888 counts 12 bits per pixel, so a 1920 by 1080 preview gets 1920 * 1080 * 12 /
        // 8 = 3,110,400 bytes. onImageAvailable grows the buffer if a crop needs more.
        nv21Buffer = new byte[size.getWidth() * size.getHeight() * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8];
        frame = new Frame(size.getWidth(), size.getHeight(), Frame.DEPTH_UBYTE, 2);

        // A single thread keeps all audio reads and recordSamples calls in order. stop shuts this
        // executor down.
        audioExecutor = Executors.newSingleThreadExecutor();
    }

    private void startRecorder() {
        environment.getProcessingHandler().post(() -> {
            try {
                setupFilter();

                Size size = environment.getSize();

                Range<Integer> fpsRange = environment.getVideoConfig().getBestFpsRange();
                // The frame rate is the midpoint of the best range in integer math, so a range of
                // 15 to 30 gives 45 / 2 = 22.
                int fps = (fpsRange.getLower() + fpsRange.getUpper()) / 2;
                Timber.d("FPS %d", fps);

                // The output is a 4:3 frame built from the preview height, matching the filter's
                // crop. A 1920 by 1080 preview is cropped to 1440 by 1080, which landscape keeps
                // and portrait turns into 1080 by 1440 after the clockwise transpose.
                recorder = orientation.isPortrait()
                        ? new FFmpegFrameRecorder(outputFile, size.getHeight(), size.getHeight() * 4 / 3, 1)
                        : new FFmpegFrameRecorder(outputFile, size.getHeight() * 4 / 3, size.getHeight(), 1);
                recorder.setFormat("mp4");
                recorder.setFrameRate(fps);
                recorder.setVideoBitrate(environment.getConfig().getBitrate());
                recorder.setAudioBitrate(128_000);
                // The audio loop reads this rate back from the recorder to open the AudioRecord,
                // so capture and encoding both use 44,100 Hz.
                recorder.setSampleRate(44_100);

                recorder.start();
                // RECORDING is set only after the recorder starts. If setup throws, the catch
                // below releases what was started, reports false and ends the task.
                state = RecordState.RECORDING;
            } catch (FrameFilter.Exception | FrameRecorder.Exception e) {
                Timber.e(e);
                // Each release has its own try, so a failure while releasing the filter does not
                // keep the recorder from being released.
                try {
                    if (filter != null) filter.release();
                } catch (FrameFilter.Exception ex) {
                    Timber.e(ex);
                }
                try {
                    if (recorder != null) recorder.release();
                } catch (FrameRecorder.Exception ex) {
                    Timber.e(ex);
                }
                state = RecordState.DONE;
                if (startCallback != null) startCallback.onComplete(false);
                this.stopCallback.onComplete(null);
            }
        });
    }

    private void recordAudio() {
        audioExecutor.submit(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            int bufferSize = AudioRecord.getMinBufferSize(recorder.getSampleRate(), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, recorder.getSampleRate(),
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            ShortBuffer audioData = ShortBuffer.allocate(bufferSize);

            audioRecord.startRecording();
            // The loop also runs while PAUSED and RESUMING, so microphone audio keeps being
            // encoded during a pause. It ends once stop sets STOPPING.
            while (state == RecordState.RECORDING || state == RecordState.PAUSED || state == RecordState.RESUMING) {
                int bufferReadResult = audioRecord.read(audioData.array(), 0, audioData.capacity());
                // A negative result is an error code that every later read repeats, so audio ends
                // here and the AudioRecord is stopped and released below. The limit ensures only
                // the samples just read are encoded; a read of zero records nothing.
                if (bufferReadResult < 0) {
                    Timber.e("Audio read failed: %d", bufferReadResult);
                    break;
                }
                audioData.limit(bufferReadResult);
                if (bufferReadResult > 0) {
                    try {
                        recorder.recordSamples(audioData);
                    } catch (FrameRecorder.Exception e) {
                        Timber.e(e);
                    }
                }
            }

            audioRecord.stop();
            audioRecord.release();
        });
    }

    private void setupFilter() throws FrameFilter.Exception {
        Size size = environment.getSize();
        // crop=ih*4/3:ih keeps the full height and a centred 4:3 width. Each later stage labels
        // the chain's output [video] before it continues.
        StringBuilder sb = new StringBuilder("[in]crop=ih*4/3:ih");

        if (environment.getConfig().isFrontFacing()) {
            sb.append(",hflip");
        }

        if (overlayFile != null) {
            // The overlay file is opened as a movie source, turned counterclockwise, scaled
            // against the video to ih*4/3 by ih, and drawn centred on the video.
            sb.append("[video]; movie=")
                    .append(overlayFile.getAbsolutePath())
                    .append(" [overlay]; [overlay]transpose=cclock[overlay]; [overlay][video]scale2ref=w=ih*4/3:h=ih[overlay][video]; [video][overlay]overlay=(main_w-overlay_w)/2:(main_h-overlay_h)/2");
        }

        // Portrait turns the frame a quarter clockwise, and reverse landscape applies two quarter
        // turns, which is 180 degrees. Plain landscape adds no rotation.
        if (orientation.isPortrait()) {
            sb.append("[video]; [video]transpose=clock");
        } else if (orientation == ScreenOrientation.REVERSE_LANDSCAPE) {
            sb.append("[video]; [video]transpose=clock,transpose=clock");
        }

        String filterString = sb.toString();
        Timber.d("Filter: %s", filterString);
        Timber.d("Display: %d, Sensor: %d, Orientation: %s", environment.getConfig().getDisplayRotation(),
                environment.getVideoConfig().getCameraInfo().getSensorOrientation(), orientation);

        // The filter's input is the full preview size. NV21 matches the layout that
        // onImageAvailable writes into the frame.
        filter = new FFmpegFrameFilter(filterString, size.getWidth(), size.getHeight());
        filter.setPixelFormat(avutil.AV_PIX_FMT_NV21);
        filter.start();
    }

    public boolean isStopping() {
        return state == RecordState.STOPPING || state == RecordState.DONE;
    }

    public void onImageAvailable(Image image) {
        // Frames that arrive during STARTING, PAUSED or RESUMING, or after stop, are dropped. The
        // filter and recorder are therefore only touched once they are fully set up.
        if (state != RecordState.RECORDING) return;
        Rect crop = image.getCropRect();
        int format = image.getFormat();
        int width = crop.width();
        int height = crop.height();
        Image.Plane[] planes = image.getPlanes();

        // The length follows the crop and the image's own format. For a YUV_420_888 crop of 640 by
        // 480 it is 640 * 480 * 12 / 8 = 460,800 bytes.
        int length = width * height * ImageFormat.getBitsPerPixel(format) / 8;
        if (nv21Buffer.length < length) {
            nv21Buffer = new byte[length];
        }
        // Sized to plane 0's row stride, which can be wider than the crop when rows are padded.
        if (rowStrideBuffer == null || rowStrideBuffer.length < planes[0].getRowStride()) {
            rowStrideBuffer = new byte[planes[0].getRowStride()];
        }

        PreviewUtil.Yuv420ImageToNV21Data(image, nv21Buffer, rowStrideBuffer);
        ((ByteBuffer) frame.image[0].position(0)).put(nv21Buffer, 0, length);

        if (recordStartNanos > 0) {
            try {
                // Timestamps are microseconds since the clock started. A frame is written only if
                // its time is later than the recorder's current timestamp, which keeps written
                // timestamps increasing.
                long timestamp = (System.nanoTime() - recordStartNanos) / 1000;
                if (timestamp > recorder.getTimestamp()) {
                    recorder.setTimestamp(timestamp);

                    filter.push(frame);

                    Frame frame;
                    // One pushed frame can yield zero or more filtered frames, and all of them are
                    // drained and recorded before the next image.
                    while ((frame = this.filter.pull()) != null) {
                        recorder.record(frame);
                    }
                }
            } catch (FrameRecorder.Exception | FrameFilter.Exception e) {
                Timber.e(e);
            }
        }

        // With the threshold of 12, the 13th recording frame starts the clock: it and the 12
        // before it are converted but never encoded. After the reset, frameCount counts frames
        // seen while recording, which stop uses for its FPS log.
        frameCount++;
        // Skip the first frames before starting the clock and the audio capture
        if (recordStartNanos == 0 && frameCount > 12) {
            if (startCallback != null) startCallback.onComplete(true);
            frameCount = 0;
            recordStartNanos = System.nanoTime();
            // Audio capture begins only here, so no samples are written before the clock starts.
            recordAudio();
        }
    }

    public void pause() {
        if (state != RecordState.RECORDING) return;
        // Pausing only blocks frames. The recorder, the filter and the audio loop keep running,
        // and the wall clock that stamps frames keeps advancing.
        state = RecordState.PAUSED;
    }

    public void resume() {
        if (state != RecordState.PAUSED) return;

        // RESUMING keeps frames out while the filter is rebuilt on the processing thread. If the
        // rebuild fails, the task is stopped with a callback that ignores the duration.
        state = RecordState.RESUMING;
        environment.getProcessingHandler().post(() -> {
            try {
                filter.stop();
                setupFilter();
                state = RecordState.RECORDING;
            } catch (FrameFilter.Exception e) {
                Timber.e(e);
                stop(result -> {
                });
            }
        });
    }

    public void start() {
        if (state != RecordState.IDLE) return;

        // STARTING blocks a second start, and stop answers 0 until the recorder is running.
        state = RecordState.STARTING;
        startRecorder();
    }

    /**
     * The given callback receives the duration in milliseconds, or 0 at once if nothing is
     * recording. The constructor's stopCallback is called only after a real stop or a failed start.
     */
    public void stop(Callback<Long> stopCallback) {
        if (state != RecordState.RECORDING && state != RecordState.PAUSED && state != RecordState.RESUMING) {
            stopCallback.onComplete(0L);
            return;
        }

        // STOPPING ends the audio loop and blocks further frames before the teardown runs on the
        // processing thread.
        state = RecordState.STOPPING;
        environment.getProcessingHandler().post(() -> {
            // The duration is wall time since the clock started, pauses included, or 0 if the
            // clock never started. For example, 5,000 ms with frameCount 150 logs 30 FPS.
            durationMillis = recordStartNanos > 0 ? (System.nanoTime() - recordStartNanos) / 1_000_000 : 0;
            Timber.d("FPS: %f", 1000 * frameCount / (float) durationMillis);

            // Waits up to one second for the audio loop to see STOPPING and release the microphone
            // before the recorder it writes to is stopped.
            audioExecutor.shutdown();
            try {
                audioExecutor.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Timber.e(e);
            }

            try {
                filter.stop();
            } catch (FrameFilter.Exception e) {
                Timber.e(e);
            }

            try {
                recorder.stop();
            } catch (FrameRecorder.Exception e) {
                Timber.e(e);
            }
            state = RecordState.DONE;

            stopCallback.onComplete(durationMillis);
            this.stopCallback.onComplete(null);
        });
    }
}
