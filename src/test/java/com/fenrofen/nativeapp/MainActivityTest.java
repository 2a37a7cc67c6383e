/*
 * Drives MainActivity through Launch under Robolectric and checks its WebView settings, the
 * splash's progress, error and reveal rules, which navigations stay in the WebView, the image
 * chooser and back handling. Each test builds a fresh launch and plays the page's events and
 * replies through the WebView shadow. It then reads the splash, the started activities or the
 * callbacks.
 */
package com.fenrofen.nativeapp;

import static com.fenrofen.nativeapp.Launch.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void startsFullScreenWithHostUrlBehindSplash() {
    Launch app = new Launch();
    assertEquals(BuildConfig.HOST_URL, app.page.getLastLoadedUrl());
    WebSettings settings = app.webView.getSettings();
    assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
    assertFalse(settings.getAllowFileAccess());
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
    assertTrue((app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    assertEquals("loading 0", app.splash());
  }

  /**
   * The splash shows the page's reported progress limited to 0 to 99 and polls at most once per
   * 100 ms. It reveals only after the page reports ready, the WebView reports progress 100 and
   * then a frame is drawn.
   */
  @Test public void splashPollsClampedProgressAndHidesOnlyWhenReadyFinishedAndDrawn() {
    Launch app = new Launch();
    app.page.startPage();
    Launch.idle();
    app.page.startPage();
    Launch.idle();
    assertTrue("a reply from the older navigation", app.ready("error", 0));
    // 150 from the page shows as 99, not 100.
    assertTrue(app.ready("loading", 150));
    assertEquals("loading 99", app.splash());
    assertFalse("polled again before 100 ms", app.ready("loading", -5));
    Launch.later(100);
    // -5 from the page shows as 0.
    assertTrue(app.ready("loading", -5));
    assertEquals("loading 0", app.splash());
    Launch.later(100);
    // finishPage sets the WebView's progress to 100 and setProgress then lowers it to 90, so the
    // ready reply plus a drawn frame still leaves the splash at 99.
    app.page.finishPage();
    app.page.setProgress(90);
    assertTrue(app.ready("ready", 100));
    app.page.drawFrame();
    Launch.idle();
    assertEquals("loading 99", app.splash());
    app.page.setProgress(100);
    // A loading reply after ready puts the bar back to the page's value, so ready does not stick.
    assertTrue(app.ready("loading", 60));
    app.page.drawFrame();
    Launch.idle();
    assertEquals("loading 60", app.splash());
    Launch.later(100);
    assertTrue(app.ready("ready", 100));
    assertEquals("loading 99", app.splash());
    app.page.drawFrame();
    Launch.idle();
    assertEquals("revealed", app.splash());
    assertEquals(100, app.splash.progress.getProgress());
  }

  /**
   * Subresource failures leave the splash loading. A main-frame HTTP or network error, an error
   * state from the page, or 60 s without a reveal shows the error. Retry loads the host URL again
   * with the bar at 0.
   */
  @Test public void failuresShowErrorAndRetryLoadsHostUrl() {
    Launch app = new Launch();
    WebViewClient client = app.page.getWebViewClient();
    WebResourceResponse notFound = new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null);
    app.webView.loadUrl(BuildConfig.HOST_URL + "/missing");
    app.page.startPage();
    client.onReceivedHttpError(app.webView, request(BuildConfig.HOST_URL + "/a.png", false, false), notFound);
    client.onReceivedError(app.webView, request(BuildConfig.HOST_URL + "/a.js", false, false), null);
    assertEquals("loading 0", app.splash());
    client.onReceivedHttpError(app.webView, request(BuildConfig.HOST_URL + "/missing", true, false), notFound);
    assertEquals("error", app.splash());
    app.splash.retry.performClick();
    // Retry loads HOST_URL itself, not the URL that failed.
    assertEquals(BuildConfig.HOST_URL, app.page.getLastLoadedUrl());
    assertEquals("loading 0", app.splash());
    app.page.startPage();
    client.onReceivedError(app.webView, request(BuildConfig.HOST_URL, true, false), null);
    assertEquals("error", app.splash());
    app.splash.retry.performClick();
    app.page.startPage();
    Launch.idle();
    app.ready("error", 0);
    assertEquals("error", app.splash());
    app.splash.retry.performClick();
    app.page.startPage();
    // 59 900 ms after the page start the splash still loads; 100 ms more reaches 60 000 ms and
    // shows the error.
    Launch.later(59900);
    assertEquals("loading 0", app.splash());
    Launch.later(100);
    assertEquals("error", app.splash());
  }

  /**
   * https navigations stay in the WebView. The tel: and http links here are overridden. Only the
   * tel: link started by a gesture opens an ACTION_VIEW activity, while plain http never leaves,
   * even with a gesture.
   */
  @Test public void httpsStaysAndOnlyGesturedAppLinksLeave() {
    Launch app = new Launch();
    WebViewClient client = app.page.getWebViewClient();
    shadowOf(app.activity).clearNextStartedActivities();
    assertFalse(client.shouldOverrideUrlLoading(app.webView, request("https://elsewhere.example/", true, false)));
    assertTrue(client.shouldOverrideUrlLoading(app.webView, request("tel:+100", true, false)));
    assertNull(shadowOf(app.activity).getNextStartedActivity());
    assertTrue(client.shouldOverrideUrlLoading(app.webView, request("tel:+100", true, true)));
    Intent started = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("tel:+100", started.getDataString());
    assertTrue(client.shouldOverrideUrlLoading(app.webView, request("http://elsewhere.example/", true, true)));
    assertNull(shadowOf(app.activity).getNextStartedActivity());
  }

  @Test public void imageChooserAnswersHostPagesFromPickerAndOthersWithNull() {
    Launch app = new Launch();
    WebChromeClient chrome = app.page.getWebChromeClient();
    List<Uri[]> answers = new ArrayList<>();
    ValueCallback<Uri[]> callback = answers::add;
    assertTrue(chrome.onShowFileChooser(app.webView, callback, new SingleFile()));
    Intent picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    assertEquals("image/*", picker.getType());
    Uri picked = Uri.parse("content://com.example.gallery/images/1");
    shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    assertEquals(picked, answers.get(0)[0]);

    chrome.onShowFileChooser(app.webView, callback, new SingleFile());
    app.page.startPage();
    assertNull("a new page answers the pending request", answers.get(1));
    app.webView.loadUrl("https://elsewhere.example/");
    shadowOf(app.activity).clearNextStartedActivities();
    chrome.onShowFileChooser(app.webView, callback, new SingleFile());
    assertNull(answers.get(2));
    assertNull(shadowOf(app.activity).getNextStartedActivity());
  }

  /**
   * Back goes one step back in the WebView's history while it can, else finishes the activity.
   */
  @Test public void backGoesBackInHistoryElseCloses() {
    Launch app = new Launch();
    app.page.setCanGoBack(true);
    app.activity.onBackPressed();
    assertEquals(1, app.page.getGoBackInvocations());
    assertFalse(app.activity.isFinishing());
    app.page.setCanGoBack(false);
    app.activity.onBackPressed();
    assertTrue(app.activity.isFinishing());
  }

  /**
   * Minimal chooser parameters for one image; createIntent returns null, and the test shows the
   * activity builds its own picker intent.
   */
  private static final class SingleFile extends WebChromeClient.FileChooserParams {
    @Override public int getMode() { return MODE_OPEN; }
    @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
    @Override public boolean isCaptureEnabled() { return false; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
    @Override public Intent createIntent() { return null; }
  }
}
