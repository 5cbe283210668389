/*
 * Exercises FootballBabySpeechRecognition through the bridge. Before each test a small sound file
 * is written and named as the microphone, RECORD_AUDIO is set as granted, and the app is launched.
 * The start call stays open while recording and is resolved, with the clip as base64, either by
 * stop or by the fifteen-second limit. Other tests cover a second start, a denied permission, an
 * empty recording, and that no football-baby- files are left in the cache directory. The settings
 * are system properties, so clearSettings removes them after each test.
 */
package com.quarano.analysis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.util.Base64;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FootballBabySpeechRecognitionPluginTest {
  private static final String PLUGIN = "FootballBabySpeechRecognition";
  /**
   * The tests only compare these bytes on the way back, so they need not be playable audio.
   */
  private final byte[] sound = {'R', 'I', 'F', 'F', 1, 2, 3, 4};
  private AppStart app;

  @Before
  public void userGrantsTheMicrophone() throws Exception {
    File file = File.createTempFile("voice", ".wav");
    Files.write(file.toPath(), sound);
    System.setProperty("microphone", file.getPath());
    System.setProperty("granted", Manifest.permission.RECORD_AUDIO);
    // The properties are read when they are used (granted when a request is answered, microphone
    // on stop), so a test can still clear them after launch.
    app = AppStart.launch();
  }

  @After
  public void clearSettings() {
    System.clearProperty("microphone");
    System.clearProperty("granted");
  }

  private boolean recordingsLeft() {
    return app.activity().getCacheDir().list((dir, name) -> name.startsWith("football-baby-")).length > 0;
  }

  @Test
  public void availabilityIsCloudWithThePermissionState() throws Exception {
    JSONObject data = app.reply(app.call(PLUGIN, "availability", "{}")).getJSONObject("data");
    assertEquals("cloud", data.getString("mode"));
    // prompt, because nothing in this test has asked for the microphone yet.
    assertEquals("prompt", data.getString("permission"));
  }

  @Test
  public void startAsksForTheMicrophoneAndStopReturnsTheClip() throws Exception {
    String start = app.call(PLUGIN, "start", "{}");
    // start is still open after settle's two-second wait, so it has no reply yet.
    assertNull(app.reply(start));
    assertTrue(app.reply(app.call(PLUGIN, "stop", "{}")).getBoolean("success"));
    // The reply to start is here only because settling the stop call parsed every new script, not
    // just stop's own reply.
    JSONObject clip = app.reply(start).getJSONObject("data");
    assertArrayEquals(sound, Base64.decode(clip.getString("audioBase64"), Base64.NO_WRAP));
    assertEquals("m4a", clip.getString("voiceFormat"));
    assertEquals("cloud", clip.getString("captureMode"));
    assertFalse(clip.getBoolean("automatic"));
    assertFalse(recordingsLeft());
  }

  @Test
  public void theFifteenSecondLimitStopsTheRecordingByItself() throws Exception {
    String start = app.call(PLUGIN, "start", "{}");
    // idleFor moves the main looper's clock: at 14 999 ms the limit has not fired, and one more
    // millisecond reaches 15 000 ms, where it does.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14_999));
    assertNull(app.reply(start));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    // Collects the reply that the limit produced.
    app.settle(start);
    assertTrue(app.reply(start).getJSONObject("data").getBoolean("automatic"));
  }

  @Test
  public void aSecondStartWhileRecordingIsBusy() throws Exception {
    app.call(PLUGIN, "start", "{}");
    assertEquals("BUSY", app.reply(app.call(PLUGIN, "start", "{}")).getJSONObject("error").getString("code"));
  }

  @Test
  public void twoQuickStartsRecordOnceAndTheSecondIsBusy() throws Exception {
    // Granted up front so neither start raises a permission request and both reach the plugin back
    // to back.
    shadowOf(app.activity().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    String first = app.post(PLUGIN, "start", "{}");
    String second = app.post(PLUGIN, "start", "{}");
    // This one settle runs both posted starts.
    app.settle(second);
    assertEquals("BUSY", app.reply(second).getJSONObject("error").getString("code"));
    app.call(PLUGIN, "stop", "{}");
    assertArrayEquals(sound, Base64.decode(app.reply(first).getJSONObject("data").getString("audioBase64"), Base64.NO_WRAP));
  }

  @Test
  public void aDeniedMicrophoneRejects() throws Exception {
    // Cleared after launch; this still denies, because the list is read only when the request
    // comes.
    System.clearProperty("granted");
    JSONObject error = app.reply(app.call(PLUGIN, "start", "{}")).getJSONObject("error");
    assertEquals("PERMISSION_DENIED", error.getString("code"));
    assertEquals("denied", app.reply(app.call(PLUGIN, "availability", "{}")).getJSONObject("data").getString("permission"));
  }

  @Test
  public void anEmptyRecordingRejectsNoMatchAndLeavesNoFile() throws Exception {
    // With no microphone file, nothing is copied into the recorder's output, so the recording is
    // empty.
    System.clearProperty("microphone");
    String start = app.call(PLUGIN, "start", "{}");
    app.call(PLUGIN, "stop", "{}");
    assertEquals("NO_MATCH", app.reply(start).getJSONObject("error").getString("code"));
    assertFalse(recordingsLeft());
  }
}
