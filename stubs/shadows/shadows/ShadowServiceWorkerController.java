package shadows;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the host's WebView part that Robolectric lacks.
 * Robolectric has no shadow for ServiceWorkerController; the real getInstance() asks
 * WebViewFactory for a provider and throws UnsupportedOperationException. Capacitor calls it
 * while loading the WebView (android.resolveServiceWorkerRequests defaults to true).
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
    // Gives null and ignores the client set below, where Android returns real settings.
    @Override
    public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      return null;
    }

    @Override
    public void setServiceWorkerClient(ServiceWorkerClient client) {}
  };

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return INSTANCE;
  }
}
