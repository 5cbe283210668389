/*
 * Drives the whole app under Robolectric. launch builds MainActivity and finds the bridge's
 * JavaScript message handler, and post and send push JSON messages into it as the page would.
 * settle pumps the loopers until the reply script for a callbackId appears on the recording
 * WebView, then parses each new reply into a map keyed by callbackId. The field seen marks how
 * much of the WebView's script list has been read, so each settle records only new replies. Use
 * one AppStart per app, because callback ids are counted per instance and seen moves forward on
 * every settle.
 */
package com.quarano.analysis;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import com.getcapacitor.MessageHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import shadows.ShadowRecordingWebView;

/**
 * The app's start, with Robolectric standing in for Android: launches MainActivity with the real
 * Capacitor bridge, passes each line of the file that -Dmessages names to the bridge's
 * "androidBridge" interface, as the page does, and prints each reply the bridge sends back.
 * Settings (system properties): granted, the permissions the user grants when asked (comma
 * separated; all others are denied); sim, the operator of a ready SIM (none when unset);
 * microphone, the sound file the microphone records (shadows.ShadowMicrophone).
 * The default test run leaves it out (its name does not end in Test); the tests drive the app
 * through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  /**
   * Prefix of each script the bridge evaluates to deliver a reply; settle strips it and the
   * trailing parenthesis to get the reply JSON.
   */
  private static final String REPLY = "window.Capacitor.fromNative(";

  private MainActivity activity;
  private MessageHandler handler;
  private ShadowRecordingWebView webView;
  /**
   * The permission request already answered, so each request is answered once even though settle
   * looks on every pass.
   */
  private PermissionsRequest answered;
  /**
   * Number of evaluated scripts already read; scripts below this index have been handled.
   */
  private int seen;
  /**
   * Last callbackId handed out; ids run "1", "2", "3" per AppStart, so two instances reuse the
   * same ids.
   */
  private int callbacks;
  /**
   * Only the latest reply per callbackId is kept; a call answered twice is overwritten.
   */
  private final Map<String, JSONObject> replies = new HashMap<>();

  /**
   * Blank lines in the messages file are skipped; every other line must be a JSON message with a
   * callbackId, or send throws.
   */
  @Test
  public void run() throws Exception {
    AppStart app = launch();
    for (String message : Files.readAllLines(Path.of(System.getProperty("messages")))) {
      if (!message.isBlank()) {
        app.send(message).forEach(System.out::println);
      }
    }
  }

  public static AppStart launch() {
    // Set before the activity is built, so a current WebView package is already in place when the
    // bridge loads its WebView.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);

    AppStart app = new AppStart();
    // setup takes the activity through create, start and resume, so the bridge and its plugins
    // exist once this returns.
    app.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    String sim = System.getProperty("sim", "");
    TelephonyManager telephony = (TelephonyManager) app.activity.getSystemService(Context.TELEPHONY_SERVICE);
    // With the sim property unset, the SIM is absent and the operator name empty; any value gives
    // a ready SIM whose operator name is that value.
    shadowOf(telephony).setSimState(sim.isEmpty() ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY);
    shadowOf(telephony).setSimOperatorName(sim);
    // The cast only works when ShadowRecordingWebView is the shadow installed for WebView, and
    // settle depends on its full script list.
    app.webView = Shadow.extract(app.activity.getBridge().getWebView());
    // The object the page reaches as androidBridge; all calls enter through its postMessage.
    app.handler = (MessageHandler) app.webView.getJavascriptInterface("androidBridge");
    return app;
  }

  public MainActivity activity() {
    return activity;
  }

  /** Sends pluginId.methodName(options) as the page does and settles it; returns its callbackId. */
  public String call(String pluginId, String methodName, String options) throws Exception {
    String callbackId = post(pluginId, methodName, options);
    settle(callbackId);
    return callbackId;
  }

  /** Posts pluginId.methodName(options) without running the app; returns its callbackId. */
  public String post(String pluginId, String methodName, String options) throws Exception {
    // Pre-increment makes the first id "1".
    String callbackId = String.valueOf(++callbacks);
    // options must be JSON object text, or the JSONObject constructor throws before anything is
    // posted.
    handler.postMessage(new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
        .put("methodName", methodName).put("options", new JSONObject(options)).toString());
    return callbackId;
  }

  /** The JSON of the last reply to callbackId, or null while the call is open. */
  public JSONObject reply(String callbackId) {
    return replies.get(callbackId);
  }

  /** Posts one page message and returns the replies that follow it. */
  public List<String> send(String message) throws Exception {
    handler.postMessage(message);
    // The message must carry a callbackId, or getString throws after the message has already been
    // posted.
    return settle(new JSONObject(message).getString("callbackId"));
  }

  /**
   * Runs the app until a reply to callbackId comes, or for two seconds when none does (a call that
   * stays open), answering permission requests on the way, and returns the replies since the last
   * look.
   */
  public List<String> settle(String callbackId) throws Exception {
    // The deadline is wall-clock time, because threads outside the loopers, such as an SDK's own
    // executor, need real time to answer.
    long deadline = System.currentTimeMillis() + 2_000;
    while (System.currentTimeMillis() < deadline) {
      // Background loopers run before the main one, so in the same pass the main looper runs
      // whatever they post to it.
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        if (looper != Looper.getMainLooper()) {
          shadowOf(looper).idle();
        }
      }
      shadowOf(Looper.getMainLooper()).idle();
      answerPermissionRequest();
      // Only scripts after seen are searched, so an older reply to a reused id cannot end the
      // wait; the match includes the quotes, so id "1" does not match "12".
      if (webView.getEvaluatedJavascript().stream().skip(seen).anyMatch(js -> js.contains("\"callbackId\":\"" + callbackId + "\""))) {
        break;
      }
      // Gives threads outside the loopers time to post their results before the next pass.
      Thread.sleep(10);
    }
    // One last idle, even after a timeout, runs what was posted during the final pass before the
    // list is read.
    shadowOf(Looper.getMainLooper()).idle();
    List<String> evaluated = webView.getEvaluatedJavascript();
    List<String> printed = new ArrayList<>();
    for (String js : evaluated.subList(seen, evaluated.size())) {
      // Scripts that are not replies are skipped and never returned.
      if (js.startsWith(REPLY)) {
        // For example, window.Capacitor.fromNative({...}) becomes {...} once the prefix and the
        // last character are cut.
        JSONObject reply = new JSONObject(js.substring(REPLY.length(), js.length() - 1));
        replies.put(reply.getString("callbackId"), reply);
        printed.add(js);
      }
    }
    // seen moves past every script read, replies or not, so the next settle starts after them.
    seen = evaluated.size();
    return printed;
  }

  private void answerPermissionRequest() {
    // Robolectric keeps the last request, so a request that was already answered must be told
    // apart by identity.
    PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    if (request == null || request == answered) {
      return;
    }
    answered = request;
    // The list is read when the request arrives, so changing granted after launch still counts;
    // with it unset nothing matches and every permission is denied.
    List<String> granted = Arrays.asList(System.getProperty("granted", "").split(","));
    int[] results = new int[request.requestedPermissions.length];
    for (int i = 0; i < results.length; i++) {
      String permission = request.requestedPermissions[i];
      if (granted.contains(permission)) {
        // The application's permission state is changed as well as the result, so later permission
        // checks agree with the answer given.
        shadowOf(activity.getApplication()).grantPermissions(permission);
        results[i] = PackageManager.PERMISSION_GRANTED;
      } else {
        shadowOf(activity.getApplication()).denyPermissions(permission);
        results[i] = PackageManager.PERMISSION_DENIED;
      }
    }
    // Delivered straight to the activity, as the system would do once the user answers the dialog.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
  }
}
