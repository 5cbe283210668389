/*
 * Starts an Alipay payment from JavaScript by handing the order string to PayTask.payV2 and
 * returning its resultStatus, result and memo fields to the caller.
 */
package com.quarano.alipay;

import android.app.Activity;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

@CapacitorPlugin(name = "AlipayPay")
public class AlipayPayPlugin extends Plugin {
  @PluginMethod
  public void pay(PluginCall call) {
    String orderString = call.getString("orderString", "");
    // A missing or empty orderString is rejected before the SDK is touched.
    if (TextUtils.isEmpty(orderString)) {
      call.reject("alipay_order_string_required", "ORDER_STRING_REQUIRED");
      return;
    }
    Activity activity = getActivity();
    if (activity == null) {
      call.reject("alipay_activity_unavailable", "ACTIVITY_UNAVAILABLE");
      return;
    }
    // payV2 runs on its own thread so the plugin method returns at once, and the call is resolved
    // or rejected from that thread when the SDK returns.
    new Thread(() -> {
      try {
        Map<String, String> result = new PayTask(activity).payV2(orderString, true);
        JSObject values = new JSObject();
        values.put("resultStatus", result.get("resultStatus"));
        values.put("result", result.get("result"));
        values.put("memo", result.get("memo"));
        call.resolve(values);
      } catch (Exception error) {
        call.reject("alipay_sdk_failed: " + error.getMessage(), "SDK_FAILED", error);
      }
    }, "football-dog-alipay").start();
  }
}
