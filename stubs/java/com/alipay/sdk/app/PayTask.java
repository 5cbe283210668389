package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the payment SDK (a billing service that can't be had here): every payment answers
 * unpaid, with resultStatus 4000 (payment failed), an empty result and a memo that says so.
 */
public class PayTask {
  public PayTask(Activity activity) {}

  /**
   * Always answers unpaid and ignores orderInfo; Alipay's runs the payment.
   */
  public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
    Map<String, String> result = new HashMap<>();
    result.put("resultStatus", "4000");
    result.put("result", "");
    result.put("memo", "unpaid: payment stand-in, no payment service here");
    return result;
  }
}
