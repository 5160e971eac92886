/*
 * Appends the SDK's log lines to one file per day under the app's files directory and uploads
 * earlier days' files to remote storage. log formats a tab-separated line and queues it. queueLine
 * keeps at most one drain task pending. That task runs on a single static thread: it first uploads
 * stale files at most once an hour, writes a device header into a new file, then appends every
 * queued line. getCurrentLogs copies today's file to the external cache on the same thread. If the
 * log directory cannot be created, logging is disabled and the queue and formats stay null.
 */
package com.pelvovel.cameraplus.sdk.log;

import android.content.Context;
import android.os.Build;
import android.util.ArrayMap;
import android.util.Log;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.api.AwsUrlGenerator;
import com.pelvovel.cameraplus.sdk.api.RestClient;
import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.common.AppInfo;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.user.User;
import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.cameraplus.sdk.util.JsonUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class SdkLogger {

  /**
   * It is static, so every instance shares one writer thread and tasks run strictly one after
   * another.
   */
  private static final Executor writeExecutor = Executors.newSingleThreadExecutor();
  private RestClient restClient;
  private AwsUrlGenerator urlGenerator;
  private UserRepository userRepository;
  private AppInfo appInfo;
  private String logDirectory;
  private File externalLogFile;
  private boolean enabled;

  /**
   * It is static and starts at 0, so the first write after process start checks for stale logs,
   * and all instances share the hourly limit.
   */
  private static volatile long lastUploadTime;

  private ConcurrentLinkedQueue<String> pendingLines;
  private AtomicBoolean writing;
  private SimpleDateFormat timestampFormat;
  private SimpleDateFormat dateFormat;

  public SdkLogger(Context context, RestClient restClient, AppInfo appInfo,
      UserRepository userRepository, AwsUrlGenerator urlGenerator) {
    this.restClient = restClient;
    this.appInfo = appInfo;
    this.userRepository = userRepository;
    this.urlGenerator = urlGenerator;
    this.logDirectory = context.getFilesDir().getPath()+"/cameraplus/logs";
    if (context.getExternalCacheDir() != null) {
      externalLogFile =
          new File(String.format("%s/%s", context.getExternalCacheDir().getPath(), "log.txt"));
    }

    File logDirFile = new File(logDirectory);
    // If the directory cannot be created, log becomes a no-op for this instance.
    this.enabled = logDirFile.exists() || logDirFile.mkdirs();

    if (this.enabled) {
      this.pendingLines = new ConcurrentLinkedQueue<>();
      this.writing = new AtomicBoolean(false);
      // SimpleDateFormat is not thread-safe, so each format is used only inside a block
      // synchronized on itself. Locale.US keeps the digits ASCII.
      this.timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
      this.dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }
  }

  private void uploadLogFile(File logFile) {
    ArrayMap headers = new ArrayMap<>();
    if (!logFile.getPath().endsWith(".gz")) {
      Timber.d("Uploading log: %s", logFile.getPath());
      restClient.uploadFile(
          urlGenerator.generateUploadPresignedUrl(
              String.format(
                  Locale.US,
                  "logs/mobile/%s/%d/%s",
                  appInfo.getPackageName(),
                  userRepository.getUser().getDeviceId(),
                  logFile.getName()),
              "text/plain"),
          logFile,
          headers,
          "text/plain",
          resource -> {
            // The local file is deleted only after a successful upload. After an error it stays
            // and is sent again at a later hourly check.
            if (resource.getStatus() == Resource.Status.SUCCESS) {
              if (!logFile.delete()) {
                Timber.e("Log file could not be deleted: %s", logFile.getPath());
              }
            } else if (resource.getStatus() == Resource.Status.ERROR) {
              Timber.e(
                  "Log file could not be uploaded with code %s: %s",
                  resource.getCode(), logFile.getPath());
              if (resource.getData() != null) {
                Timber.e("with data: %s", new String(resource.getData()));
              }
            }
          });
    } else {
      Timber.d(".gz no longer supported. Deleting log: %s", logFile.getPath());
      if (!logFile.delete()) {
        Timber.e("Log file could not be deleted: %s", logFile.getPath());
      }
    }
  }

  private void queueLine(String logLine) {
    pendingLines.add(logLine);
    // Only the caller that flips the flag from false to true schedules a drain. For example, when
    // two threads log at once, the second only enqueues, and the running drain writes both lines.
    if (!writing.getAndSet(true)) {
      writeQueuedLines();
    }
  }

  private File currentLogFile() {
    String day;
    synchronized (dateFormat) {
      day = dateFormat.format(new Date());
    }
    // The name is the current day followed by -log.txt, so each day starts a new file and earlier
    // files become upload candidates.
    String logName = String.format("%s-%s", day, "log.txt");
    return new File(String.format("%s/%s", logDirectory, logName));
  }

  private void uploadStaleLogs(File currentLogFile) {
    long now = System.currentTimeMillis();
    if (now - lastUploadTime < 3600000) return; // Only check once an hour

    Timber.d("Last upload %d", lastUploadTime);
    // The stamp is set before any upload starts, so failed uploads also wait a full hour before
    // the next attempt.
    lastUploadTime = now;
    File logDir = new File(logDirectory);
    if (logDir.exists()) {
      for (File logFile : logDir.listFiles()) {
        try {
          // Canonical paths keep the active file from being treated as stale when the two paths
          // differ only in form.
          if (!logFile.getCanonicalPath().equals(currentLogFile.getCanonicalPath())) {
            // Not the current log file so assume all rotated logs should be uploaded
            uploadLogFile(logFile);
          }
        } catch (IOException e) {
          Timber.e(e);
        }
      }
    }
  }

  private void writeQueuedLines() {
    writeExecutor.execute(
        () -> {
          File logFile = currentLogFile();
          uploadStaleLogs(logFile);

          // This is checked before the stream opens, because opening in append mode creates the
          // file.
          boolean newFile = !logFile.exists();
          try (FileOutputStream fos = new FileOutputStream(logFile, true);
              OutputStreamWriter osw = new OutputStreamWriter(fos);
              BufferedWriter writer = new BufferedWriter(osw)) {
            // Start each new log file with the app and device info
            if (newFile) {
              User user = userRepository.getUser();
              String sessionId = user.getSessionId() != null ? user.getSessionId() : "";
              writer.write(
                  String.format(
                      Locale.US,
                      "Manufacturer: %s\nModel: %s\nBrand: %s\nProduct: %s\nOS Ver: %s\nMax Heap Size: %s\nApp Name: %s (Version: %s)\nDevice ID: %d\nCurrent Session: %s",
                      appInfo.getDeviceManufacturer(),
                      appInfo.getDeviceModel(),
                      Build.BRAND,
                      Build.PRODUCT,
                      Build.VERSION.RELEASE,
                      Runtime.getRuntime().maxMemory(),
                      appInfo.getAppName(),
                      appInfo.getAppVersion(),
                      user.getDeviceId(),
                      sessionId));
              writer.newLine();
            }

            while (!pendingLines.isEmpty()) {
              String logLine = pendingLines.poll();
              if (logLine != null) {
                writer.write(logLine);
                writer.newLine();
              }
            }
          } catch (IOException e) {
            e.printStackTrace();
          }
          // Clearing the flag and then rechecking the queue catches lines queued after the loop
          // emptied but before the clear. Those callers saw the flag still true and scheduled
          // nothing.
          writing.set(false);
          if (!pendingLines.isEmpty() && !writing.getAndSet(true)) {
            writeQueuedLines();
          }
        });
  }

  public void getCurrentLogs(final Callback<File> listener, Checkin checkin) {
    // Without an external cache directory, the listener is never called.
    if (externalLogFile == null) return;
    final File logFile = currentLogFile();
    // Reports null when today's log does not exist yet, or when the external directory is missing
    // and cannot be created.
    if (!logFile.exists()
        || (!externalLogFile.exists()
            && !externalLogFile.getParentFile().exists()
            && !externalLogFile.getParentFile().mkdirs())) {
      listener.onComplete(null);
      return;
    }

    // Write the current logFile to the public log.txt
    writeExecutor.execute(
        () -> {
          try (InputStream is = new FileInputStream(logFile);
              OutputStream os = new FileOutputStream(externalLogFile)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
              os.write(buffer, 0, length);
            }
            if (checkin != null) {
              // The checkin JSON follows the log bytes directly, with no separator.
              os.write(JsonUtil.toJson(checkin).getBytes());
            }
            os.flush();
            listener.onComplete(externalLogFile);
          } catch (IOException e) {
            Timber.e(e);
            listener.onComplete(null);
          }
        });
  }

  public void log(int priority, String tag, @NonNull String message) {
    if (this.enabled) {
      String logLevel;
      // Maps Android priorities to one letter; any unknown value is logged as D.
      switch (priority) {
        case Log.ASSERT:
          logLevel = "A";
          break;
        case Log.ERROR:
          logLevel = "E";
          break;
        case Log.WARN:
          logLevel = "W";
          break;
        case Log.INFO:
          logLevel = "I";
          break;
        case Log.VERBOSE:
          logLevel = "V";
          break;
        case Log.DEBUG:
        default:
          logLevel = "D";
          break;
      }

      String timestamp;
      synchronized (timestampFormat) {
        timestamp = timestampFormat.format(new Date());
      }
      // Tab-separated layout of timestamp, level letter, thread id, tag and message. For example,
      // a warning becomes "<time>\tW\t<thread id>\t<tag>\t<message>".
      String date =
          String.format(
              Locale.US,
              "%s\t%s\t%d\t%s\t%s",
              timestamp,
              logLevel,
              Thread.currentThread().getId(),
              tag,
              message);
      queueLine(date);
    }
  }
}
