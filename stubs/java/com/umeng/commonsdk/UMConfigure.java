package com.umeng.commonsdk;

import android.content.Context;

/**
 * Stand-in for the one-tap sign-in vendor's common SDK (a sign-in service that can't be had here).
 * It only takes the calls the app makes; no key is made or checked.
 */
public final class UMConfigure {
  private UMConfigure() {}

  /**
   * Ignores all arguments; UMeng's initialises its SDK.
   */
  public static void preInit(Context context, String appKey, String channel) {}

  public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {}
}
