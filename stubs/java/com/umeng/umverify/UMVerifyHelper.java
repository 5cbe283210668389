package com.umeng.umverify;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.umeng.umverify.listener.UMPreLoginResultListener;
import com.umeng.umverify.listener.UMTokenResultListener;
import com.umeng.umverify.view.UMAuthUIConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the one-tap sign-in SDK's helper (a sign-in service that can't be had here). It
 * answers on a thread of its own through the listener set last. With the SIM ready, the env check
 * reports code 600024 without a token, the pre-login reports the SIM's operator as the vendor, and
 * the token request reports 600001 (page shown), then a fresh token. Without a ready SIM each of
 * them fails with this stand-in's own code, CODE_SIM_NOT_READY. No key is made or checked.
 */
public class UMVerifyHelper {
  public static final String CODE_SIM_NOT_READY = "STANDIN_SIM_NOT_READY";

  private static UMVerifyHelper instance;

  private final ExecutorService sdkThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "umverify-standin"));
  private volatile Context context;
  private volatile UMTokenResultListener listener;
  private volatile UMAuthUIConfig authUIConfig;
  private volatile boolean authPageShown;

  public static synchronized UMVerifyHelper getInstance(Context context, UMTokenResultListener listener) {
    if (instance == null) {
      instance = new UMVerifyHelper();
    }
    instance.context = context.getApplicationContext();
    instance.listener = listener;
    return instance;
  }

  public void setAuthListener(UMTokenResultListener listener) {
    this.listener = listener;
  }

  public void setLoggerEnable(boolean enable) {}

  /**
   * The secret is ignored here; the SDK needs it to authorise its requests.
   */
  public void setAuthSDKInfo(String secret) {}

  public void expandAuthPageCheckedScope(boolean expand) {}

  public void closeAuthPageReturnBack(boolean close) {}

  public void setAuthUIConfig(UMAuthUIConfig config) {
    authUIConfig = config;
  }

  public UMAuthUIConfig getAuthUIConfig() {
    return authUIConfig;
  }

  public boolean isAuthPageShown() {
    return authPageShown;
  }

  /**
   * Decides by SIM state alone, on its own thread, where the SDK also checks the mobile network.
   */
  public void checkEnvAvailable(int type) {
    sdkThread.execute(() -> {
      if (simReady()) {
        listener.onTokenSuccess(json("code", "600024", "msg", "one-tap login available"));
      } else {
        listener.onTokenFailed(json("code", CODE_SIM_NOT_READY, "msg", "SIM not ready"));
      }
    });
  }

  public void accelerateLoginPage(int timeoutMs, UMPreLoginResultListener preLoginListener) {
    sdkThread.execute(() -> {
      if (simReady()) {
        preLoginListener.onTokenSuccess(operator());
      } else {
        preLoginListener.onTokenFailed(CODE_SIM_NOT_READY, "SIM not ready");
      }
    });
  }

  /**
   * No page is ever shown: this only sets the flag and reports 600001 and then a token, where the
   * SDK opens its auth page and waits for the user.
   */
  public void getLoginToken(Context context, int timeoutMs) {
    sdkThread.execute(() -> {
      if (!simReady()) {
        listener.onTokenFailed(json("code", CODE_SIM_NOT_READY, "msg", "SIM not ready"));
        return;
      }
      authPageShown = true;
      listener.onTokenSuccess(json("code", "600001", "msg", "auth page shown"));
      listener.onTokenSuccess(json("code", "600000", "msg", "token obtained",
          "token", UUID.randomUUID().toString(), "vendorName", operator(),
          "requestId", UUID.randomUUID().toString()));
    });
  }

  public void hideLoginLoading() {}

  public void quitLoginPage() {
    authPageShown = false;
  }

  private boolean simReady() {
    return telephony().getSimState() == TelephonyManager.SIM_STATE_READY;
  }

  private String operator() {
    return telephony().getSimOperatorName();
  }

  private TelephonyManager telephony() {
    return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
  }

  private static String json(String... keysAndValues) {
    JSONObject json = new JSONObject();
    try {
      for (int i = 0; i < keysAndValues.length; i += 2) {
        json.put(keysAndValues[i], keysAndValues[i + 1]);
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return json.toString();
  }
}
