// Stand-in for the WebView's renderer under Robolectric, whose own ShadowWebView reports no load
// progress, draws no frame, keeps only the last script and has no support-library glue. This
// shadow lets androidx.webkit load the glue (org.chromium.support_lib_glue in this folder) and
// gives the page's part the renderer's events to play: page start and finish, load progress, a
// drawn frame, and every script with its callback, answered as the page would answer it.
package com.fenrofen.nativeapp;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
  @RealObject private WebView view;
  private final List<Runnable> frames = new ArrayList<>();
  private final List<Map.Entry<String, ValueCallback<String>>> scripts = new ArrayList<>();
  private int progress;

  @Implementation protected static ClassLoader getWebViewClassLoader() {
    return ShadowPageWebView.class.getClassLoader();
  }

  @Implementation protected int getProgress() {
    return progress;
  }

  @Implementation protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
    frames.add(() -> callback.onComplete(requestId));
  }

  @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    scripts.add(new SimpleEntry<>(script, callback));
  }

  /** The page at the loaded URL starts. */
  public void startPage() {
    progress = 0;
    getWebViewClient().onPageStarted(view, view.getUrl(), null);
  }

  public void setProgress(int value) {
    progress = value;
    getWebChromeClient().onProgressChanged(view, value);
  }

  /** The page finishes loading, at progress 100. */
  public void finishPage() {
    setProgress(100);
    getWebViewClient().onPageFinished(view, view.getUrl());
  }

  /** The frame is drawn: the visual state callbacks posted so far run on the main looper. */
  public void drawFrame() {
    frames.forEach(new Handler(Looper.getMainLooper())::post);
    frames.clear();
  }

  /** Answers the oldest pending script that contains {@code part}; returns it, or null. */
  public String answer(String part, String result) {
    for (Map.Entry<String, ValueCallback<String>> script : scripts) {
      if (!script.getKey().contains(part)) continue;
      scripts.remove(script);
      if (script.getValue() != null) script.getValue().onReceiveValue(result);
      return script.getKey();
    }
    return null;
  }
}
