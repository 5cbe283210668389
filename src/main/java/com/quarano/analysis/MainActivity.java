/*
 * Capacitor entry activity; the two plugins are registered before super.onCreate so that the
 * bridge it creates includes them.
 */
package com.quarano.analysis;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(PhoneAuthPlugin.class);
    registerPlugin(FootballBabySpeechRecognitionPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
