/*
 * Exercises PhoneAuth through the bridge against the UMVerifyHelper in this build, which decides
 * by the SIM state of the TelephonyManager. The sim helper sets that state before a call, and sdk
 * reads the shared helper back to see whether its auth page is still flagged as shown and which
 * page settings were given. Each test instance launches with the sim property unset, so the SIM is
 * absent unless a test sets it.
 */
package com.quarano.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import com.umeng.umverify.UMVerifyHelper;
import com.umeng.umverify.view.UMAuthUIConfig;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneAuthPluginTest {
  private final AppStart app = AppStart.launch();

  /**
   * Also sets the operator name, which prepare reports as vendor and login as vendorName.
   */
  private void sim(int state) {
    TelephonyManager telephony = (TelephonyManager) app.activity().getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(telephony).setSimState(state);
    shadowOf(telephony).setSimOperatorName("China Mobile");
  }

  private UMVerifyHelper sdk() {
    // The helper is a single shared instance, so this returns the same object the plugin drives.
    return UMVerifyHelper.getInstance(app.activity(), null);
  }

  @Test
  public void statusTellsWhetherTheSdkIsConfigured() throws Exception {
    JSONObject data = app.reply(app.call("PhoneAuth", "status", "{}")).getJSONObject("data");
    assertTrue(data.getBoolean("available"));
    assertEquals("umeng-uverify", data.getString("provider"));
    assertTrue(data.getBoolean("appKeyConfigured"));
    assertTrue(data.getBoolean("authSecretConfigured"));
  }

  @Test
  public void prepareIsCachedFor120SecondsWithoutAskingTheSdkAgain() throws Exception {
    // A ready SIM makes the pre-login succeed, so the first prepare really asks the SDK.
    sim(TelephonyManager.SIM_STATE_READY);
    JSONObject first = app.reply(app.call("PhoneAuth", "prepare", "{}")).getJSONObject("data");
    assertTrue(first.getBoolean("ready"));
    assertFalse(first.getBoolean("cached"));
    assertEquals("China Mobile", first.getString("vendor"));

    sim(TelephonyManager.SIM_STATE_ABSENT); // the SDK would fail now
    JSONObject second = app.reply(app.call("PhoneAuth", "prepare", "{}")).getJSONObject("data");
    assertTrue(second.getBoolean("cached"));
  }

  @Test
  public void loginResolvesWithTheTokenAndClosesTheAuthPage() throws Exception {
    sim(TelephonyManager.SIM_STATE_READY);
    JSONObject data = app.reply(app.call("PhoneAuth", "login", "{}")).getJSONObject("data");
    assertEquals("umeng-uverify", data.getString("provider"));
    assertFalse(data.getString("token").isEmpty());
    assertEquals("600000", data.getString("code"));
    assertEquals("token obtained", data.getString("msg"));
    assertEquals("China Mobile", data.getString("vendorName"));
    assertFalse(data.getString("requestId").isEmpty());
    // raw is the SDK's result JSON as a string; the same token proves the data came from that
    // result.
    assertEquals(data.getString("token"), new JSONObject(data.getString("raw")).getString("token"));
    // The helper flags its page as shown when the token is requested, so false means the plugin
    // closed the page after the token came.
    assertFalse(sdk().isAuthPageShown());
  }

  @Test
  public void loginWithoutAReadySimRejectsWithTheSdkCodeAndRawData() throws Exception {
    // No sim call here: launch left the SIM absent.
    JSONObject error = app.reply(app.call("PhoneAuth", "login", "{}")).getJSONObject("error");
    assertEquals("phone_auth_failed", error.getString("message"));
    assertEquals(UMVerifyHelper.CODE_SIM_NOT_READY, error.getString("code"));
    JSONObject data = error.getJSONObject("data");
    assertEquals("umeng-uverify", data.getString("provider"));
    // The SDK's failure code is passed through both as the error code and in its data.
    assertEquals(UMVerifyHelper.CODE_SIM_NOT_READY, data.getString("code"));
    assertEquals(UMVerifyHelper.CODE_SIM_NOT_READY, new JSONObject(data.getString("raw")).getString("code"));
    assertFalse(sdk().isAuthPageShown());
  }

  @Test
  public void authPageColoursFollowNightMode() throws Exception {
    // The colours are read after prepare, which is expected to have handed the auth page settings
    // to the helper.
    app.call("PhoneAuth", "prepare", "{}");
    UMAuthUIConfig day = sdk().getAuthUIConfig();
    assertEquals(Color.parseColor("#102219"), day.get("numberColor"));
    assertEquals(Color.parseColor("#F5F7F4"), day.get("statusBarColor"));
    assertEquals(true, day.get("lightColor"));

    // The night qualifier applies to activities created afterwards, so a new app is launched; the
    // helper is shared, so sdk then reads the settings from the new launch.
    RuntimeEnvironment.setQualifiers("+night");
    AppStart.launch().call("PhoneAuth", "prepare", "{}");
    UMAuthUIConfig night = sdk().getAuthUIConfig();
    assertEquals(Color.parseColor("#F4F8EF"), night.get("numberColor"));
    assertEquals(Color.parseColor("#071510"), night.get("statusBarColor"));
    assertEquals(false, night.get("lightColor"));
  }
}
