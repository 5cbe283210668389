/*
 * Launches the app and checks that its bridge has the PhoneAuth, FootballBabySpeechRecognition and
 * AlipayPay plugins, looking each one up by its id.
 */
package com.quarano.analysis;

import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsWithAllThreePluginsOnTheBridge() {
    Bridge bridge = AppStart.launch().activity().getBridge();
    assertNotNull(bridge.getPlugin("PhoneAuth"));
    assertNotNull(bridge.getPlugin("FootballBabySpeechRecognition"));
    assertNotNull(bridge.getPlugin("AlipayPay"));
  }
}
