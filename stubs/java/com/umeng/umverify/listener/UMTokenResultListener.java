package com.umeng.umverify.listener;

/** Stand-in for the one-tap sign-in SDK's token listener: raw results are JSON strings. */
public interface UMTokenResultListener {
  void onTokenSuccess(String rawResult);

  void onTokenFailed(String rawResult);
}
