/*
 * Connects Firebase Cloud Messaging to the page loaded from HOST_URL. Through the
 * "m9buffalo_host_push" web message listener, limited to the host origin, the page asks for a
 * token or asks to clear its notification identity. sync fetches the token, and dispatch delivers
 * it, together with notification payloads queued by PushMessagingService, as a NATIVE_EVENT
 * CustomEvent. Nothing is sent unless the page asked since the last navigation, the activity is
 * resumed, the bridge is not destroyed and the WebView URL matches the origin. generation is
 * bumped on each navigation and discards stale asynchronous results.
 */
package com.fenrofen.nativeapp;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PushBridge {
  private final MainActivity activity;
  private final WebView webView;
  private final String origin;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable retry = this::sync;
  private final Runnable listener = this::sync;
  private boolean authenticated, resumed, permissionAsked, rotating, fetching, delivering, destroyed;
  private int generation;
  private String deliveredToken = "";

  PushBridge(MainActivity activity, WebView webView) {
    this.activity = activity;
    this.webView = webView;
    Uri host = Uri.parse(BuildConfig.HOST_URL);
    // The constructor throws unless HOST_URL is https with a host; origin keeps only the scheme,
    // host and port.
    if (!"https".equals(host.getScheme()) || host.getHost() == null) throw new IllegalArgumentException("HTTPS hostUrl required");
    origin = host.buildUpon().path("").query(null).fragment(null).build().toString();
    // Without WEB_MESSAGE_LISTENER support no handler is registered, so authenticated never
    // becomes true and no token is sent.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      WebViewCompat.addWebMessageListener(webView, "m9buffalo_host_push", Collections.singleton(origin),
          (view, message, remote, mainFrame, reply) -> {
            // Subframe messages and non-matching origins are ignored; malformed JSON is swallowed
            // by the catch below.
            if (!mainFrame || !trusted(remote.toString())) return;
            try {
              String type = new JSONObject(message.getData()).optString("type");
              switch (type) {
                case "request-push-token":
                  authenticated = true;
                  updateListener();
                  sync();
                  break;
                case "clear-notification-identity":
                  clearIdentity();
                  break;
              }
            } catch (JSONException | IllegalStateException ignored) {}
          });
    }
  }

  private boolean trusted(String value) {
    if (value == null) return false;
    Uri remote = Uri.parse(value), host = Uri.parse(origin);
    return "https".equals(remote.getScheme())
        && host.getHost().equals(remote.getHost())
        && effectivePort(host) == effectivePort(remote);
  }

  private static int effectivePort(Uri value) {
    return value.getPort() == -1 ? 443 : value.getPort();
  }

  /**
   * A new page must ask again, and it receives the token even if the token is unchanged.
   */
  void navigating() {
    generation++;
    authenticated = false;
    deliveredToken = "";
    // An older dispatch's completion is rejected by its generation check, so without this reset
    // flush would stay blocked.
    delivering = false;
    updateListener();
  }

  void resume() {
    resumed = true;
    requestPermission();
    updateListener();
    sync();
  }

  void pause() {
    resumed = false;
    updateListener();
  }

  /**
   * The static listener is set only while the bridge is authenticated, resumed and alive, and it
   * is cleared only while it still holds this bridge's runnable.
   */
  private void updateListener() {
    if (authenticated && resumed && !destroyed) {
      PushMessagingService.listener = listener;
    } else if (PushMessagingService.listener == listener) {
      PushMessagingService.listener = null;
    }
  }

  private void requestPermission() {
    // The permission is asked at most once per bridge, on the first resume on API 33 and above.
    if (permissionAsked || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
    permissionAsked = true;
    if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      activity.requestPermissions(
          new String[] {Manifest.permission.POST_NOTIFICATIONS}, 71);
    }
  }

  private void clearIdentity() {
    navigating();
    // rotationPending is persisted, so a rotation cut short by a process restart is resumed by the
    // next sync.
    PushMessagingService.preferences(activity).edit()
        .remove("pending").putBoolean("rotationPending", true).apply();
    activity.getSystemService(NotificationManager.class).cancelAll();
    rotate();
  }

  private void rotate() {
    // A failed deleteToken is retried every 30 s until it succeeds or the bridge is destroyed.
    if (rotating || destroyed) return;
    rotating = true;
    FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(task -> {
      rotating = false;
      if (task.isSuccessful()) {
        PushMessagingService.preferences(activity).edit()
            .putBoolean("rotationPending", false).apply();
        sync();
      } else if (!destroyed) {
        handler.postDelayed(this::rotate, 30000);
      }
    });
  }

  private void sync() {
    if (destroyed) return;
    // While a rotation is pending, sync only rotates; a successful rotation calls sync again.
    if (PushMessagingService.preferences(activity).getBoolean("rotationPending", false)) {
      rotate();
      return;
    }
    if (!authenticated || !resumed || !trusted(webView.getUrl())) return;
    flush();
    // The queue is flushed even while a fetch is running, but only one getToken runs at a time.
    if (fetching || rotating) return;
    fetching = true;
    int currentGeneration = generation;
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
      fetching = false;
      if (destroyed) return;
      // A navigation during the fetch restarts sync for the new page instead of delivering to it.
      if (currentGeneration != generation) {
        sync();
        return;
      }
      if (task.isSuccessful() && authenticated && resumed) {
        String token = task.getResult();
        // The token is sent only when it differs from the last one the page confirmed.
        if (!token.equals(deliveredToken)) {
          JSONObject detail = new JSONObject();
          try { detail.put("type", "push-token").put("token", token); }
          catch (JSONException ignored) {}
          dispatch(detail, () -> deliveredToken = token);
        }
      }
      // Every completed fetch schedules another sync 30 s later; the chain stops once sync returns
      // before fetching.
      handler.removeCallbacks(retry);
      handler.postDelayed(retry, 30000);
    });
  }

  private void dispatch(JSONObject detail, Runnable delivered) {
    if (!authenticated || !trusted(webView.getUrl()) || destroyed) return;
    int currentGeneration = generation;
    // The script checks the origin again inside the page and returns true only after dispatching,
    // so delivered runs only on confirmation from the same generation.
    String script = "(()=>{if(location.origin!==" + JSONObject.quote(origin)
        + ")return false;window.dispatchEvent(new CustomEvent("
        + JSONObject.quote(BuildConfig.NATIVE_EVENT) + ",{detail:"
        + detail + "}));return true})()";
    webView.evaluateJavascript(script, result -> {
      if (currentGeneration == generation && authenticated && "true".equals(result)) delivered.run();
    });
  }

  private void flush() {
    // One notification is in flight at a time; it is removed from the queue only after the page
    // confirms it, and then the next one is sent.
    if (delivering) return;
    JSONArray queue = PushMessagingService.pending(activity);
    if (queue.length() == 0) return;
    delivering = true;
    JSONObject detail = new JSONObject();
    try { detail.put("type", "notification").put("payload", queue.optJSONObject(0)); }
    catch (JSONException invalid) { delivering = false; return; }
    dispatch(detail, () -> {
      PushMessagingService.removeFirst(activity);
      delivering = false;
      flush();
    });
  }

  void acceptIntent(Intent intent) {
    if (intent == null || intent.getExtras() == null) return;
    JSONObject payload = new JSONObject();
    try {
      // When notificationPayload is present, the extra is removed and sync delivers the queued
      // payloads. Otherwise, String extras not prefixed "google." or "gcm." are queued, and the
      // extras are cleared so the same intent is not queued twice.
      if (intent.hasExtra("notificationPayload")) {
        intent.removeExtra("notificationPayload");
        sync();
      } else if (intent.hasExtra("google.message_id") || intent.hasExtra("notificationType")) {
        for (String key : intent.getExtras().keySet()) {
          Object value = intent.getExtras().get(key);
          if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm."))
            payload.put(key, value);
        }
        PushMessagingService.enqueue(activity, payload);
        intent.replaceExtras((Bundle) null);
        sync();
      }
    } catch (JSONException ignored) {}
  }

  void destroy() {
    // Asynchronous completions still pending check destroyed and stop; posted retries are removed
    // here.
    destroyed = true;
    updateListener();
    handler.removeCallbacksAndMessages(null);
  }
}
