package com.umeng.umverify.model;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the one-tap sign-in SDK's token result, read from the JSON the SDK hands over. */
public class UMTokenRet {
  private final JSONObject json;

  private UMTokenRet(JSONObject json) {
    this.json = json;
  }

  /** Returns null for what is not a JSON object. */
  public static UMTokenRet fromJson(String rawResult) {
    try {
      return new UMTokenRet(new JSONObject(rawResult));
    } catch (JSONException | NullPointerException e) {
      return null;
    }
  }

  /**
   * A missing key gives an empty string here, where the SDK's token result leaves it null.
   */
  public String getCode() {
    return json.optString("code");
  }

  public String getMsg() {
    return json.optString("msg");
  }

  public String getToken() {
    return json.optString("token");
  }

  public String getVendorName() {
    return json.optString("vendorName");
  }

  public String getRequestId() {
    return json.optString("requestId");
  }
}
