/*
 * Records microphone audio to a temporary m4a file in the cache directory and returns it to
 * JavaScript as Base64. start obtains the microphone permission if needed, then
 * beginCloudRecording opens the recorder and arms a 15-second timeout. Either stop or that timeout
 * runs completeCloudRecording, which resolves the original start call with the audio. The
 * recorder, file and pending call are only changed on the main thread, so at most one recording
 * exists at a time.
 */
package com.quarano.analysis;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;

@CapacitorPlugin(
  name = "FootballBabySpeechRecognition",
  permissions = {
    @Permission(strings = { Manifest.permission.RECORD_AUDIO }, alias = "microphone")
  }
)
public class FootballBabySpeechRecognitionPlugin extends Plugin {
  // At 16 kHz mono AAC and 32,000 bit/s, 15 s gives about 60,000 bytes of audio (32,000 / 8 × 15)
  // plus container overhead, far below the 2,500,000-byte cap.
  private static final long CLOUD_RECORDING_LIMIT_MS = 15000L;

  private final Handler handler = new Handler(Looper.getMainLooper());
  // Every completion and release path removes this callback, so it never fires for a recording
  // that has already ended.
  private final Runnable recordingTimeout = () -> completeCloudRecording(true);

  private MediaRecorder recorder;
  private File recordingFile;
  private PluginCall activeCall;

  @PluginMethod
  public void availability(PluginCall call) {
    JSObject result = new JSObject();
    result.put("available", true);
    result.put("serviceAvailable", false);
    result.put("activityAvailable", false);
    result.put("cloudCaptureAvailable", true);
    result.put("systemEngineBypassed", true);
    result.put("mode", "cloud");
    result.put("permission", getPermissionState("microphone").toString());
    call.resolve(result);
  }

  @PluginMethod
  public void start(PluginCall call) {
    if (activeCall != null || recorder != null) {
      call.reject("speech_recognition_busy", "BUSY");
      return;
    }

    // Without the permission, the call is parked until microphonePermissionCallback resumes it or
    // rejects it on denial.
    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      requestPermissionForAlias("microphone", call, "microphonePermissionCallback");
      return;
    }

    beginCloudRecording(call);
  }

  @PermissionCallback
  private void microphonePermissionCallback(PluginCall call) {
    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      call.reject("speech_recognition_permission_denied", "PERMISSION_DENIED");
      return;
    }
    beginCloudRecording(call);
  }

  @PluginMethod
  public void stop(PluginCall call) {
    // stop resolves its own call right away and with no data; the audio always goes to the pending
    // start call, and stopping when idle is not an error.
    getActivity().runOnUiThread(() -> {
      if (recorder != null && activeCall != null) {
        completeCloudRecording(false);
      }
      call.resolve();
    });
  }

  private void beginCloudRecording(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // Checked again on the main thread, where a start that passed the check above finds the first.
      if (activeCall != null || recorder != null) {
        call.reject("speech_recognition_busy", "BUSY");
        return;
      }
      try {
        recordingFile = File.createTempFile("football-baby-", ".m4a", getContext().getCacheDir());
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioChannels(1);
        recorder.setAudioSamplingRate(16000);
        recorder.setAudioEncodingBitRate(32000);
        recorder.setOutputFile(recordingFile.getAbsolutePath());
        recorder.prepare();
        recorder.start();
        // Set only after start succeeds, so a failure above leaves no pending call behind.
        activeCall = call;
        handler.postDelayed(recordingTimeout, CLOUD_RECORDING_LIMIT_MS);
      } catch (Exception error) {
        releaseRecorder(true);
        call.reject("speech_recording_start_failed", "START_FAILED");
      }
    });
  }

  private void completeCloudRecording(boolean automatic) {
    // The pending call is taken and cleared first, so a second completion finds no call to settle.
    PluginCall call = activeCall;
    File file = recordingFile;
    activeCall = null;
    handler.removeCallbacks(recordingTimeout);

    try {
      if (recorder == null || file == null) {
        throw new IllegalStateException("recording_not_active");
      }
      // MediaRecorder.stop throws when no valid audio was captured, such as after a very short
      // recording, and that case ends in the NO_MATCH rejection below.
      recorder.stop();
      recorder.release();
      recorder = null;
      recordingFile = null;

      if (file.length() <= 0 || file.length() > 2_500_000L) {
        throw new IllegalStateException("recording_invalid");
      }

      byte[] bytes = new byte[(int) file.length()];
      int total = 0;
      try (FileInputStream input = new FileInputStream(file)) {
        int read;
        // read may return fewer bytes than requested, so the loop continues until the buffer is
        // full or read returns -1.
        while (total < bytes.length && (read = input.read(bytes, total, bytes.length - total)) >= 0) {
          total += read;
        }
      }
      if (total != bytes.length) {
        throw new IllegalStateException("recording_incomplete");
      }
      JSObject result = new JSObject();
      result.put("audioBase64", Base64.encodeToString(bytes, Base64.NO_WRAP));
      result.put("voiceFormat", "m4a");
      result.put("captureMode", "cloud");
      result.put("automatic", automatic);
      if (call != null) {
        call.resolve(result);
      }
    } catch (Exception error) {
      // Releases the recorder if stop threw before it could be released.
      releaseRecorder(false);
      if (call != null) {
        call.reject("speech_recording_empty", "NO_MATCH");
      }
    } finally {
      // Runs on every path, so no recording file outlives its completion.
      if (file != null) {
        file.delete();
      }
    }
  }

  private void releaseRecorder(boolean deleteFile) {
    handler.removeCallbacks(recordingTimeout);
    if (recorder != null) {
      try {
        recorder.release();
      } catch (Exception ignored) {
      }
      recorder = null;
    }
    if (deleteFile && recordingFile != null) {
      recordingFile.delete();
    }
    recordingFile = null;
  }

  @Override
  protected void handleOnDestroy() {
    // The pending start call is dropped here without being resolved or rejected.
    getActivity().runOnUiThread(() -> {
      releaseRecorder(true);
      activeCall = null;
    });
  }
}
