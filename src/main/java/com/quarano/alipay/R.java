package com.quarano.alipay;

public final class R {
  private R() {}
}
