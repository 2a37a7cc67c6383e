/*
 * Hosts a full-screen WebView on HOST_URL beneath a SplashView that stays until the page reports
 * itself ready. loadHome starts a load with a 60-second timeout, and each page start bumps
 * navigation and polls the document's startupState and startupProgress data attributes through
 * revealWhenReady. revealRenderedPage waits for a drawn frame before hiding the splash. fail is
 * reached by the timeout, by main-frame errors or by an "error" state, and shows the splash error.
 * SplashView gets loadHome as its callback, while PushBridge and ImageFileChooser receive this
 * activity's navigation and lifecycle events.
 */
package com.fenrofen.nativeapp;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONException;

public final class MainActivity extends Activity {
  /**
   * Main-looper handler, the thread the WebView callbacks also use, so the flags below are read
   * and written from one thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable checkReadiness = this::revealWhenReady;
  private final Runnable timeout = this::fail;
  private SplashView splash;
  private WebView webView;
  private PushBridge push;
  private ImageFileChooser imageFileChooser;
  /**
   * revealed means the splash is hidden, failed means loading was abandoned, finished means
   * onPageFinished fired for the current page, and checkingReadiness means a JavaScript poll is in
   * flight.
   */
  private boolean revealed, failed, finished, checkingReadiness;
  /**
   * Incremented on every page start; asynchronous results that carry an older value are discarded.
   */
  private int navigation;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    FrameLayout root = new FrameLayout(this);
    webView = new WebView(this);
    webView.setBackgroundColor(getColor(R.color.brand_background));
    root.addView(webView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    splash = new SplashView(this, this::loadHome);
    root.addView(splash, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    setContentView(root);
    immersive();

    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setMediaPlaybackRequiresUserGesture(true);
    push = new PushBridge(this, webView);
    imageFileChooser = new ImageFileChooser(this);
    // Notification extras in the launch intent are queued before the first page loads.
    push.acceptIntent(getIntent());
    webView.setWebViewClient(new WebViewClient() {
      @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
        imageFileChooser.cancel();
        push.navigating();
        navigation++;
        // The previous page's poll will be ignored by its generation check, so its in-flight flag
        // is cleared here and a fresh poll is posted at once.
        checkingReadiness = false;
        handler.removeCallbacks(checkReadiness);
        handler.post(checkReadiness);
        finished = false;
        failed = false;
        // Only before the first reveal does a page start bring back the loading splash and restart
        // the timeout; later in-page navigations keep the page visible.
        if (!revealed) {
          splash.loading();
          handler.removeCallbacks(timeout);
          handler.postDelayed(timeout, 60000);
        }
      }
      @Override public void onPageFinished(WebView view, String url) { finished = true; revealWhenReady(); }
      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) fail();
      }
      @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        // Only main-frame statuses of 400 or more fail the load; for example, a 404 on an image
        // does not.
        if (request.isForMainFrame() && response.getStatusCode() >= 400) fail();
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        // Every https URL stays in the WebView, whatever its host.
        if ("https".equalsIgnoreCase(scheme)) return false;
        // All other schemes are kept out of the WebView; these four are handed to another app only
        // when the user tapped, and a missing handler is ignored.
        if (request.hasGesture() && ("tel".equals(scheme) || "mailto".equals(scheme) || "tg".equals(scheme) || "viber".equals(scheme))) {
          try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
          catch (ActivityNotFoundException ignored) {}
        }
        return true;
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        return imageFileChooser.show(view.getUrl(), callback, params);
      }
      // Progress ticks trigger extra polls, and the checkingReadiness guard keeps them to one at a
      // time.
      @Override public void onProgressChanged(WebView view, int progress) { if (!revealed && !failed) revealWhenReady(); }
    });
    loadHome();
  }

  private void loadHome() {
    webView.stopLoading();
    // Resetting the flags lets a retry after fail reveal the page again.
    revealed = failed = finished = false;
    splash.loading();
    handler.removeCallbacks(timeout);
    handler.postDelayed(timeout, 60000);
    webView.loadUrl(BuildConfig.HOST_URL);
  }

  private void revealWhenReady() {
    if (failed || revealed || checkingReadiness) return;
    int generation = navigation;
    checkingReadiness = true;
    webView.evaluateJavascript(
        "[document.documentElement.dataset.startupState || 'loading',"
            + " Number(document.documentElement.dataset.startupProgress || 0)]",
        result -> {
          // A result from an earlier navigation is dropped without touching checkingReadiness,
          // which onPageStarted already reset for the new page.
          if (generation != navigation) return;
          checkingReadiness = false;
          if (failed || revealed) return;
          String state = "loading";
          int progress = 0;
          try {
            JSONArray value = new JSONArray(result);
            state = value.optString(0, "loading");
            // Progress is clamped to 0..99, so 150 shows 99 and -5 shows 0; 100 is set only when
            // the page is revealed.
            progress = Math.max(0, Math.min(99, value.optInt(1, 0)));
          } catch (JSONException ignored) {
            // Keep polling until the document reaches a trusted readiness state.
          }
          splash.setProgress(progress);
          if ("error".equals(state)) {
            fail();
            return;
          }
          // All three conditions are needed; for example, "ready" while WebView progress is 80
          // only schedules another poll 100 ms later.
          if ("ready".equals(state) && finished && webView.getProgress() >= 100) {
            revealRenderedPage(generation);
            return;
          }
          handler.removeCallbacks(checkReadiness);
          handler.postDelayed(checkReadiness, 100);
        });
  }

  private void revealRenderedPage(int generation) {
    // navigation is passed as the request id; onComplete checks again because a failure or a new
    // navigation can happen before the frame is drawn.
    webView.postVisualStateCallback(generation, new WebView.VisualStateCallback() {
      @Override public void onComplete(long signal) {
        if (failed || !finished || generation != navigation) return;
        handler.removeCallbacks(timeout);
        revealed = true;
        splash.setProgress(100);
        splash.setVisibility(View.GONE);
        immersive();
      }
    });
  }

  private void fail() {
    failed = true;
    handler.removeCallbacks(timeout);
    handler.removeCallbacks(checkReadiness);
    splash.error();
  }

  private void immersive() {
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // API 30 and above hide the bars through WindowInsetsController; older versions use the system
    // UI visibility flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().setDecorFitsSystemWindows(false);
      WindowInsetsController controller = getWindow().getInsetsController();
      if (controller != null) {
        controller.hide(android.view.WindowInsets.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }
    } else {
      getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
  }

  /**
   * Bars are hidden again whenever focus returns.
   */
  @Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); if (focused) immersive(); }
  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); push.acceptIntent(intent); }
  @Override protected void onActivityResult(int request, int result, Intent data) {
    // result returns false for other request codes, which then fall through to the default
    // handling.
    if (imageFileChooser != null && imageFileChooser.result(request, result, data)) return;
    super.onActivityResult(request, result, data);
  }
  @Override protected void onResume() {
    super.onResume();
    if (webView != null) webView.onResume();
    if (push != null) push.resume();
    immersive();
  }
  @Override protected void onPause() {
    if (push != null) push.pause();
    if (webView != null) webView.onPause();
    super.onPause();
  }
  @Override public void onBackPressed() { if (webView.canGoBack()) webView.goBack(); else super.onBackPressed(); }
  @Override protected void onDestroy() {
    // Removing every callback keeps the timeout and polls from running against a destroyed
    // WebView.
    handler.removeCallbacksAndMessages(null);
    if (imageFileChooser != null) imageFileChooser.cancel();
    if (push != null) push.destroy();
    if (webView != null) { webView.stopLoading(); webView.destroy(); }
    super.onDestroy();
  }
}
