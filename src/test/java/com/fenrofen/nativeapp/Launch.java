/*
 * Launches MainActivity with the launcher intent from the manifest and exposes its WebView, the
 * WebView's shadow and the splash for tests to drive. Tests play the page through
 * ShadowPageWebView and the posting helpers. They then run the main looper with idle or later, so
 * the activity's posted work and delays take effect before they read the splash state.
 */
package com.fenrofen.nativeapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** MainActivity launched as the launcher starts it, with its WebView, the page's part and the splash. */
final class Launch {
  static final String ORIGIN = BuildConfig.HOST_URL;
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView webView;
  final ShadowPageWebView page;
  final SplashView splash;

  Launch() {
    Context context = RuntimeEnvironment.getApplication();
    Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
    activity = controller.get();
    // Expects the content view's first child to hold the WebView at index 0 and the splash at
    // index 1; another layout order makes these casts fail.
    ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    webView = (WebView) root.getChildAt(0);
    splash = (SplashView) root.getChildAt(1);
    page = Shadow.extract(webView);
  }

  /** "loading N", "error" or "revealed". */
  String splash() {
    if (splash.getVisibility() != View.VISIBLE) return "revealed";
    return splash.progress.getVisibility() == View.VISIBLE ? "loading " + splash.progress.getProgress() : "error";
  }

  /** The page answers the pending readiness poll, if there is one. */
  boolean ready(String state, int progress) {
    // Answers the oldest script containing startupState with a JSON array such as ["loading",40];
    // false means no poll was waiting.
    boolean polled = page.answer("startupState", "[\"" + state + "\"," + progress + "]") != null;
    idle();
    return polled;
  }

  /**
   * Only these three methods give answers; every other method of the request returns null.
   */
  static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> switch (method.getName()) {
          case "getUrl" -> Uri.parse(url);
          case "isForMainFrame" -> mainFrame;
          case "hasGesture" -> gesture;
          default -> null;
        });
  }

  void post(String message, String origin, boolean mainFrame) throws Throwable {
    SupportLibReflectionUtil.postMessage(webView, message, origin, mainFrame);
    idle();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Advances the main looper's clock by millis and runs what falls due, as for delayed polls and
   * timeouts.
   */
  static void later(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }
}
