/*
 * Checks, through the bridge, that AlipayPay's pay method passes the result map of PayTask.payV2
 * back as its data, and that it rejects an order string that is missing or empty. JUnit makes a
 * new instance per test, so each test launches its own app.
 */
package com.quarano.alipay;

import static org.junit.Assert.assertEquals;

import com.quarano.analysis.AppStart;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlipayPayPluginTest {
  private final AppStart app = AppStart.launch();

  @Test
  public void payPassesOnTheSdkResult() throws Exception {
    JSONObject data = app.reply(app.call("AlipayPay", "pay", "{\"orderString\":\"app_id=1&total_amount=9.90\"}"))
        .getJSONObject("data");
    // These are the exact values PayTask.payV2 always returns in this build.
    assertEquals("4000", data.getString("resultStatus"));
    assertEquals("", data.getString("result"));
    assertEquals("unpaid: payment stand-in, no payment service here", data.getString("memo"));
  }

  @Test
  public void aMissingOrEmptyOrderStringIsRequired() throws Exception {
    // A missing key and an empty value must fail the same way, so one loop checks both.
    for (String options : new String[] {"{}", "{\"orderString\":\"\"}"}) {
      JSONObject error = app.reply(app.call("AlipayPay", "pay", options)).getJSONObject("error");
      assertEquals("ORDER_STRING_REQUIRED", error.getString("code"));
    }
  }
}
