package com.umeng.umverify.listener;

/** Stand-in for the one-tap sign-in SDK's pre-login listener. */
public interface UMPreLoginResultListener {
  void onTokenSuccess(String vendor);

  void onTokenFailed(String code, String msg);
}
