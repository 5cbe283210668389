package shadows;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's WebView under Robolectric, which keeps only the last script the bridge evaluates:
 * this one keeps them all, so no reply from the bridge is lost when several come at once.
 */
@Implements(WebView.class)
public class ShadowRecordingWebView extends ShadowWebView {
  private final List<String> evaluated = new ArrayList<>();

  /**
   * Scripts are only recorded, never run, unlike Android's WebView.
   */
  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    evaluated.add(script);
  }

  public List<String> getEvaluatedJavascript() {
    return evaluated;
  }
}
