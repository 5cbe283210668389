/*
 * Exposes phone-number one-tap login to the web layer as a Capacitor plugin built on the Umeng
 * verify SDK, with three entry points: status, prepare and login. login and prepare check the
 * build-time keys, then move to the UI thread, where initSdk runs the one-time SDK setup and
 * installs a token listener on the shared verifyHelper. A successful preload through
 * accelerateLoginPage opens a 120-second window in preLoginReadyUntil. While that window is open,
 * login goes straight to getLoginToken and prepare answers from the cache; otherwise login runs an
 * environment check whose callback starts the preload and then the token request. Each login's
 * listener settles its call once through a shared completed flag, and every finish path closes the
 * auth page.
 */
package com.quarano.analysis;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.umverify.UMVerifyHelper;
import com.umeng.umverify.listener.UMPreLoginResultListener;
import com.umeng.umverify.listener.UMTokenResultListener;
import com.umeng.umverify.model.UMTokenRet;
import com.umeng.umverify.view.UMAuthUIConfig;

import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "PhoneAuth")
public class PhoneAuthPlugin extends Plugin {
    /**
     * Log tag shared by every debug and warning line in this class.
     */
    private static final String TAG = "PhoneAuthPlugin";
    /**
     * Provider name echoed in the status result and in every token success and rejection payload.
     */
    private static final String PROVIDER = "umeng-uverify";
    /**
     * An empty-token success carrying this code is ignored, leaving the login call pending for a
     * later callback.
     */
    private static final String CODE_AUTH_PAGE_LAUNCHED = "600001";
    /**
     * Milliseconds handed to both accelerateLoginPage calls.
     */
    private static final int PRE_LOGIN_TIMEOUT_MS = 5_000;
    private static final int LOGIN_TIMEOUT_MS = 5_000;
    /**
     * Read from BuildConfig; if either this or the secret is empty, hasSdkConfig fails and login
     * and prepare reject before touching the SDK.
     */
    private static final String UMENG_APP_KEY = BuildConfig.UMENG_APP_KEY;
    private static final String UMENG_AUTH_SECRET = BuildConfig.UMENG_AUTH_SECRET;

    /**
     * Created lazily by initSdk and reused afterwards; its auth listener is replaced on every
     * login or prepare, so only the most recent call's listener sees token callbacks.
     */
    private UMVerifyHelper verifyHelper;
    /**
     * Guards the one-time UMConfigure setup; only initSdk reads or writes it, and initSdk runs
     * inside runOnUiThread.
     */
    private boolean initialized = false;
    /**
     * Epoch millis until which a completed preload is treated as reusable; volatile because
     * prepare reads it before hopping to the UI thread while SDK callbacks write it. Example: a
     * preload succeeding at 1,000,000 keeps the cache valid until 1,120,000.
     */
    private volatile long preLoginReadyUntil = 0;

    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        result.put("available", hasSdkConfig());
        result.put("provider", PROVIDER);
        result.put("appKeyConfigured", !TextUtils.isEmpty(UMENG_APP_KEY));
        result.put("authSecretConfigured", !TextUtils.isEmpty(UMENG_AUTH_SECRET));
        if (!hasSdkConfig()) {
            result.put("reason", "sdk_config_missing");
        }
        call.resolve(result);
    }

    @PluginMethod
    public void login(PluginCall call) {
        if (!hasSdkConfig()) {
            call.reject("phone_auth_sdk_config_missing", "SDK_CONFIG_MISSING");
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            call.reject("phone_auth_activity_unavailable", "ACTIVITY_UNAVAILABLE");
            return;
        }

        activity.runOnUiThread(() -> {
            try {
                initSdk(activity, call);
                // Inside the preload window the environment check is skipped, and the listener
                // initSdk just installed receives the token result.
                if (System.currentTimeMillis() < preLoginReadyUntil) {
                    verifyHelper.getLoginToken(activity, LOGIN_TIMEOUT_MS);
                    return;
                }
                checkAndOpenLoginPage(call);
            } catch (Exception e) {
                // Only catches failures in this synchronous setup; failures reported by the SDK's
                // callbacks go through finishWithReject instead.
                call.reject("phone_auth_start_failed: " + e.getMessage(), "START_FAILED", e);
            }
        });
    }

    @PluginMethod
    public void prepare(PluginCall call) {
        if (!hasSdkConfig()) {
            call.reject("phone_auth_sdk_config_missing", "SDK_CONFIG_MISSING");
            return;
        }
        if (System.currentTimeMillis() < preLoginReadyUntil) {
            JSObject result = new JSObject();
            result.put("ready", true);
            result.put("cached", true);
            call.resolve(result);
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            call.reject("phone_auth_activity_unavailable", "ACTIVITY_UNAVAILABLE");
            return;
        }

        activity.runOnUiThread(() -> {
            try {
                // A null call makes initSdk install the logging-only listener; prepare's outcome
                // comes from the accelerateLoginPage callback instead.
                initSdk(activity, null);
                prepareLoginPage(call);
            } catch (Exception e) {
                call.reject("phone_auth_prepare_failed: " + e.getMessage(), "PREPARE_FAILED", e);
            }
        });
    }

    private boolean hasSdkConfig() {
        return !TextUtils.isEmpty(UMENG_APP_KEY)
            && !TextUtils.isEmpty(UMENG_AUTH_SECRET);
    }

    /**
     * Must run before any other use of verifyHelper, since later steps dereference it without a
     * null check; a null loginCall selects the prepare listener.
     */
    private void initSdk(Context context, PluginCall loginCall) {
        if (!initialized) {
            UMConfigure.preInit(context, UMENG_APP_KEY, BuildConfig.UMENG_CHANNEL);
            UMConfigure.init(
                context,
                UMENG_APP_KEY,
                BuildConfig.UMENG_CHANNEL,
                1,
                ""
            );
            initialized = true;
        }

        // On the login path without a cache hit, checkAndOpenLoginPage replaces this listener
        // straight away with one that shares a loginStarted flag.
        UMTokenResultListener listener = loginCall == null ? createPrepareListener() : createTokenListener(loginCall, new AtomicBoolean(false));
        if (verifyHelper == null) {
            // The listener goes into getInstance only when the helper is first created; later
            // calls swap it with setAuthListener.
            verifyHelper = UMVerifyHelper.getInstance(context, listener);
        } else {
            verifyHelper.setAuthListener(listener);
        }
        verifyHelper.setLoggerEnable(false);
        verifyHelper.setAuthSDKInfo(UMENG_AUTH_SECRET);
        // Re-applied on every call so the page colours follow the current night-mode setting.
        configureAuthPage();
        verifyHelper.expandAuthPageCheckedScope(true);
        verifyHelper.closeAuthPageReturnBack(false);
    }

    private UMTokenResultListener createPrepareListener() {
        // Only logs; settling the prepare call is left to prepareLoginPage's callback.
        return new UMTokenResultListener() {
            @Override
            public void onTokenSuccess(String rawResult) {
                Log.d(TAG, "prepare listener success");
            }

            @Override
            public void onTokenFailed(String rawResult) {
                Log.w(TAG, "prepare listener failed");
            }
        };
    }

    private void prepareLoginPage(PluginCall call) {
        // A failed preload rejects with the SDK's code and leaves preLoginReadyUntil unchanged.
        verifyHelper.accelerateLoginPage(PRE_LOGIN_TIMEOUT_MS, new UMPreLoginResultListener() {
            @Override
            public void onTokenSuccess(String vendor) {
                preLoginReadyUntil = System.currentTimeMillis() + 120_000L;
                JSObject result = new JSObject();
                result.put("ready", true);
                result.put("cached", false);
                result.put("vendor", vendor);
                call.resolve(result);
            }

            @Override
            public void onTokenFailed(String code, String msg) {
                call.reject("phone_auth_pre_login_failed", code);
            }
        });
    }

    private void configureAuthPage() {
        // Night mode is read from the context's current uiMode, masked down to its night bits.
        boolean isNightMode = (getContext().getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        int pageBackground = Color.parseColor(isNightMode ? "#151C13" : "#FFFFFF");
        int bottomColor = Color.parseColor(isNightMode ? "#071510" : "#F5F7F4");
        int textColor = Color.parseColor(isNightMode ? "#F4F8EF" : "#102219");
        int subTextColor = Color.parseColor(isNightMode ? "#9AA69C" : "#68746C");
        int mutedTextColor = Color.parseColor(isNightMode ? "#8C9890" : "#6E7771");
        int brandColor = Color.parseColor(isNightMode ? "#45B769" : "#168C3D");

        GradientDrawable loginButtonBackground = new GradientDrawable();
        loginButtonBackground.setShape(GradientDrawable.RECTANGLE);
        loginButtonBackground.setColor(Color.parseColor("#168C3D"));
        // Corner radii go through dp to become pixels, whereas the dialog sizes and offsets in the
        // builder are passed as plain numbers.
        loginButtonBackground.setCornerRadius(dp(24));

        GradientDrawable pageBackgroundDrawable = new GradientDrawable();
        pageBackgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        pageBackgroundDrawable.setColor(pageBackground);
        pageBackgroundDrawable.setCornerRadius(dp(22));

        UMAuthUIConfig uiConfig = new UMAuthUIConfig.Builder()
            .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            .setDialogBottom(false)
            .setDialogCenterm(true)
            .setDialogWidth(300)
            .setDialogHeight(410)
            .setDialogOffsetX(0)
            .setDialogOffsetY(0)
            .setDialogAlpha(0.55f)
            .setTapAuthPageMaskClosePage(false)
            .setNavHidden(true)
            .setLogoHidden(true)
            .setSwitchAccHidden(true)
            .setSwitchAccText("")
            .setSloganText("足球狗模型大全")
            .setSloganTextColor(subTextColor)
            .setSloganTextSizeDp(12)
            .setNumberColor(textColor)
            .setNumberSizeDp(22)
            .setNumberLayoutGravity(Gravity.CENTER)
            .setLogBtnText("本机号码一键登录")
            .setLogBtnTextColor(Color.parseColor("#FFFFFF"))
            .setLogBtnTextSizeDp(16)
            .setLogBtnWidth(268)
            .setLogBtnHeight(48)
            .setLogBtnLayoutGravity(Gravity.CENTER)
            .setLogBtnBackgroundDrawable(loginButtonBackground)
            .setPageBackgroundDrawable(pageBackgroundDrawable)
            .setStatusBarColor(bottomColor)
            .setBottomNavColor(bottomColor)
            .setLightColor(!isNightMode)
            .setPrivacyState(true)
            .setPrivacyTextSizeDp(11)
            .setPrivacyMargin(18)
            .setAppPrivacyColor(mutedTextColor, brandColor)
            .setSloganOffsetY(46)
            .setNumFieldOffsetY(92)
            .setLogBtnOffsetY(158)
            .setPrivacyOffsetY(246)
            .setProtocolGravity(Gravity.CENTER)
            .setProtocolLayoutGravity(Gravity.CENTER)
            .create();
        verifyHelper.setAuthUIConfig(uiConfig);
    }

    private int dp(int value) {
        // Scales by screen density and rounds; with density 2.75, dp(24) gives 66 pixels.
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    private void checkAndOpenLoginPage(PluginCall call) {
        // A fresh flag per login, so the preload-and-open step can start at most once for this
        // call.
        AtomicBoolean loginStarted = new AtomicBoolean(false);
        verifyHelper.setAuthListener(createTokenListener(call, loginStarted));
        // The check's outcome arrives in the token listener set on the line above.
        verifyHelper.checkEnvAvailable(2);
    }

    private UMTokenResultListener createTokenListener(PluginCall call, AtomicBoolean loginStarted) {
        // Shared by the success path, the failure path and accelerateAndOpenLoginPage, so the call
        // is resolved or rejected at most once even when the SDK reports several times.
        AtomicBoolean completed = new AtomicBoolean(false);
        return new UMTokenResultListener() {
            @Override
            public void onTokenSuccess(String rawResult) {
                UMTokenRet token = UMTokenRet.fromJson(rawResult);
                // If parsing yields null, code and token are both empty, so the callback falls
                // through to the empty-token rejection.
                String code = token == null ? "" : token.getCode();
                String tokenValue = token == null ? "" : token.getToken();
                Log.d(TAG, "onTokenSuccess code=" + code + " hasToken=" + !TextUtils.isEmpty(tokenValue));

                // Only the first empty-token callback with this code starts the preload; a repeat
                // fails compareAndSet and ends in the empty-token rejection below.
                if (TextUtils.isEmpty(tokenValue) && "600024".equals(code) && loginStarted.compareAndSet(false, true)) {
                    accelerateAndOpenLoginPage(call, completed);
                    return;
                }

                if (TextUtils.isEmpty(tokenValue) && CODE_AUTH_PAGE_LAUNCHED.equals(code)) {
                    return;
                }

                if (TextUtils.isEmpty(tokenValue)) {
                    finishWithReject(call, completed, "phone_auth_empty_token", code, rawResult);
                    return;
                }

                JSObject result = new JSObject();
                result.put("provider", PROVIDER);
                result.put("token", tokenValue);
                result.put("code", code);
                result.put("msg", token.getMsg());
                result.put("vendorName", token.getVendorName());
                result.put("requestId", token.getRequestId());
                result.put("raw", rawResult);
                // The page is closed even if the call was already settled by an earlier callback.
                closeAuthPage();
                if (completed.compareAndSet(false, true)) {
                    call.resolve(result);
                }
            }

            @Override
            public void onTokenFailed(String rawResult) {
                UMTokenRet token = UMTokenRet.fromJson(rawResult);
                // If parsing yields null, the code falls back to TOKEN_FAILED so the rejection
                // still carries a code.
                String code = token == null ? "TOKEN_FAILED" : token.getCode();
                Log.w(TAG, "onTokenFailed code=" + code + " raw=" + rawResult);
                finishWithReject(call, completed, "phone_auth_failed", code, rawResult);
            }
        };
    }

    private void accelerateAndOpenLoginPage(PluginCall call, AtomicBoolean completed) {
        // Preloads, then requests the token; the token arrives back in the same listener, whose
        // loginStarted flag is already set.
        verifyHelper.accelerateLoginPage(PRE_LOGIN_TIMEOUT_MS, new UMPreLoginResultListener() {
            @Override
            public void onTokenSuccess(String vendor) {
                Log.d(TAG, "preLogin success vendor=" + vendor);
                // Refreshes the cache window so the next login within 120 seconds skips the
                // environment check.
                preLoginReadyUntil = System.currentTimeMillis() + 120_000L;
                Activity activity = getActivity();
                if (activity == null) {
                    finishWithReject(call, completed, "phone_auth_activity_unavailable", "ACTIVITY_UNAVAILABLE", vendor);
                    return;
                }
                verifyHelper.getLoginToken(activity, LOGIN_TIMEOUT_MS);
            }

            @Override
            public void onTokenFailed(String code, String msg) {
                // The failure callback supplies code and message rather than JSON, so a small JSON
                // object is built by hand for the raw field.
                String raw = "{\"code\":\"" + safeJson(code) + "\",\"message\":\"" + safeJson(msg) + "\"}";
                Log.w(TAG, "preLogin failed code=" + code + " message=" + msg);
                finishWithReject(call, completed, "phone_auth_pre_login_failed", code, raw);
            }
        });
    }

    private String safeJson(String value) {
        if (value == null) {
            return "";
        }
        // Backslashes are escaped first so the ones added for quotes are not doubled; a"b\ becomes
        // a\"b\\, and null becomes an empty string.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private void finishWithReject(PluginCall call, AtomicBoolean completed, String message, String code, String raw) {
        // Closes the page on every call, but rejects only if nothing has settled the call yet; the
        // payload carries provider, code and raw text.
        closeAuthPage();
        if (completed.compareAndSet(false, true)) {
            JSObject data = new JSObject();
            data.put("provider", PROVIDER);
            data.put("code", code);
            data.put("raw", raw);
            call.reject(message, code, null, data);
        }
    }

    private void closeAuthPage() {
        // Does nothing until initSdk has created the helper.
        if (verifyHelper == null) {
            return;
        }
        // Each step has its own try, so a failure hiding the loading indicator still lets
        // quitLoginPage run.
        try {
            verifyHelper.hideLoginLoading();
        } catch (Exception ignored) {
        }
        try {
            verifyHelper.quitLoginPage();
        } catch (Exception ignored) {
        }
    }
}
