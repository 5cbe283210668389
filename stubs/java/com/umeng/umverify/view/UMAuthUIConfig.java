package com.umeng.umverify.view;

import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the one-tap sign-in SDK's auth page settings: it keeps the values it is given,
 * under the setter's name less "set" (setNumberColor: "numberColor").
 */
public class UMAuthUIConfig {
  private final Map<String, Object> values;

  private UMAuthUIConfig(Map<String, Object> values) {
    this.values = values;
  }

  /**
   * Lookup by the setter's name exists only in this stub, so tests can read back what was set; the
   * SDK applies these settings to its auth page instead.
   */
  public Object get(String name) {
    return values.get(name);
  }

  public static class Builder {
    private final Map<String, Object> values = new HashMap<>();

    private Builder put(String name, Object value) {
      values.put(name, value);
      return this;
    }

    public Builder setScreenOrientation(int value) {
      return put("screenOrientation", value);
    }

    public Builder setDialogBottom(boolean value) {
      return put("dialogBottom", value);
    }

    public Builder setDialogCenterm(boolean value) {
      return put("dialogCenterm", value);
    }

    public Builder setDialogWidth(int value) {
      return put("dialogWidth", value);
    }

    public Builder setDialogHeight(int value) {
      return put("dialogHeight", value);
    }

    public Builder setDialogOffsetX(int value) {
      return put("dialogOffsetX", value);
    }

    public Builder setDialogOffsetY(int value) {
      return put("dialogOffsetY", value);
    }

    public Builder setDialogAlpha(float value) {
      return put("dialogAlpha", value);
    }

    public Builder setTapAuthPageMaskClosePage(boolean value) {
      return put("tapAuthPageMaskClosePage", value);
    }

    public Builder setNavHidden(boolean value) {
      return put("navHidden", value);
    }

    public Builder setLogoHidden(boolean value) {
      return put("logoHidden", value);
    }

    public Builder setSwitchAccHidden(boolean value) {
      return put("switchAccHidden", value);
    }

    public Builder setSwitchAccText(String value) {
      return put("switchAccText", value);
    }

    public Builder setSloganText(String value) {
      return put("sloganText", value);
    }

    public Builder setSloganTextColor(int value) {
      return put("sloganTextColor", value);
    }

    public Builder setSloganTextSizeDp(int value) {
      return put("sloganTextSizeDp", value);
    }

    public Builder setNumberColor(int value) {
      return put("numberColor", value);
    }

    public Builder setNumberSizeDp(int value) {
      return put("numberSizeDp", value);
    }

    public Builder setNumberLayoutGravity(int value) {
      return put("numberLayoutGravity", value);
    }

    public Builder setLogBtnText(String value) {
      return put("logBtnText", value);
    }

    public Builder setLogBtnTextColor(int value) {
      return put("logBtnTextColor", value);
    }

    public Builder setLogBtnTextSizeDp(int value) {
      return put("logBtnTextSizeDp", value);
    }

    public Builder setLogBtnWidth(int value) {
      return put("logBtnWidth", value);
    }

    public Builder setLogBtnHeight(int value) {
      return put("logBtnHeight", value);
    }

    public Builder setLogBtnLayoutGravity(int value) {
      return put("logBtnLayoutGravity", value);
    }

    public Builder setLogBtnBackgroundDrawable(Drawable value) {
      return put("logBtnBackgroundDrawable", value);
    }

    public Builder setPageBackgroundDrawable(Drawable value) {
      return put("pageBackgroundDrawable", value);
    }

    public Builder setStatusBarColor(int value) {
      return put("statusBarColor", value);
    }

    public Builder setBottomNavColor(int value) {
      return put("bottomNavColor", value);
    }

    public Builder setLightColor(boolean value) {
      return put("lightColor", value);
    }

    public Builder setPrivacyState(boolean value) {
      return put("privacyState", value);
    }

    public Builder setPrivacyTextSizeDp(int value) {
      return put("privacyTextSizeDp", value);
    }

    public Builder setPrivacyMargin(int value) {
      return put("privacyMargin", value);
    }

    public Builder setAppPrivacyColor(int baseColor, int color) {
      return put("appPrivacyBaseColor", baseColor).put("appPrivacyColor", color);
    }

    public Builder setSloganOffsetY(int value) {
      return put("sloganOffsetY", value);
    }

    public Builder setNumFieldOffsetY(int value) {
      return put("numFieldOffsetY", value);
    }

    public Builder setLogBtnOffsetY(int value) {
      return put("logBtnOffsetY", value);
    }

    public Builder setPrivacyOffsetY(int value) {
      return put("privacyOffsetY", value);
    }

    public Builder setProtocolGravity(int value) {
      return put("protocolGravity", value);
    }

    public Builder setProtocolLayoutGravity(int value) {
      return put("protocolLayoutGravity", value);
    }

    public UMAuthUIConfig create() {
      return new UMAuthUIConfig(new HashMap<>(values));
    }
  }
}
