// Stand-in for the WebView APK's support-library glue, which Robolectric's WebView lacks.
// androidx.webkit loads it through ShadowPageWebView's class loader: it reports
// WEB_MESSAGE_LISTENER as supported, keeps each WebView's message listener, and lets the page's
// part post a message to it with the sender's origin and main-frame flag.
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;

public final class SupportLibReflectionUtil {
  private static final Map<WebView, InvocationHandler> listeners = new WeakHashMap<>();

  public static InvocationHandler createWebViewProviderFactory() {
    return (factory, method, args) -> {
      switch (method.getName()) {
        case "getSupportedFeatures": return new String[] {"WEB_MESSAGE_LISTENER"};
        case "createWebView":
          WebView view = (WebView) args[0];
          return (InvocationHandler) (provider, call, values) -> {
            if (call.getName().equals("addWebMessageListener")) listeners.put(view, (InvocationHandler) values[2]);
            return null;
          };
        default: return null;
      }
    };
  }

  /** Posts {@code data} from a frame of {@code origin}, as the page's postMessage would. */
  public static void postMessage(WebView view, String data, String origin, boolean mainFrame) throws Throwable {
    InvocationHandler message = (proxy, call, values) -> call.getName().equals("getData") ? data : new InvocationHandler[0];
    InvocationHandler reply = (proxy, call, values) -> ((Callable<?>) values[0]).call();
    listeners.get(view).invoke(null,
        WebMessageListenerBoundaryInterface.class.getMethod("onPostMessage",
            WebView.class, InvocationHandler.class, Uri.class, boolean.class, InvocationHandler.class),
        new Object[] {view, message, Uri.parse(origin), mainFrame, reply});
  }
}
