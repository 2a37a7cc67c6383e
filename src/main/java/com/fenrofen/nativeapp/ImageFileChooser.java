/*
 * Connects a WebView file-chooser request to the system document picker and hands the picked image
 * back through the page's callback. show accepts only single-file open requests from an https page
 * whose host and port match HOST_URL. It stores the callback in pending and launches the picker;
 * result, called from the activity's onActivityResult, consumes pending once. At most one callback
 * is outstanding, because show first answers any earlier one with null through cancel.
 */
package com.fenrofen.nativeapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

final class ImageFileChooser {
  static final int REQUEST_IMAGE = 4207;
  private final Activity activity;
  private ValueCallback<Uri[]> pending;

  ImageFileChooser(Activity activity) {
    this.activity = activity;
  }

  boolean show(String url, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
    cancel();
    Uri host = Uri.parse(BuildConfig.HOST_URL);
    Uri source = Uri.parse(url == null ? "" : url);
    // Ports are compared as parsed, so a URL with an explicit 443 and one with no port (-1) count
    // as different.
    if (!"https".equals(source.getScheme())
        || !host.getHost().equalsIgnoreCase(source.getHost())
        || host.getPort() != source.getPort()
        || params.getMode() != WebChromeClient.FileChooserParams.MODE_OPEN) {
      // Returning true together with a null answer tells WebView the request was handled and ended
      // with no file.
      callback.onReceiveValue(null);
      return true;
    }
    pending = callback;
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("image/*")
        .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
          "image/jpeg", "image/png", "image/webp", "image/gif"
        })
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      activity.startActivityForResult(intent, REQUEST_IMAGE);
    } catch (ActivityNotFoundException | SecurityException error) {
      // If no picker can be launched, the stored callback is answered with null right away, so the
      // page is not left waiting.
      cancel();
    }
    return true;
  }

  boolean result(int request, int result, Intent data) {
    if (request != REQUEST_IMAGE) return false;
    ValueCallback<Uri[]> callback = pending;
    pending = null;
    if (callback == null) return true;
    Uri uri = result == Activity.RESULT_OK && data != null ? data.getData() : null;
    // Only content URIs are passed on; a URI served by this app's own content provider is replaced
    // by null.
    if (uri != null && "content".equals(uri.getScheme())) {
      ProviderInfo provider = activity.getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
      if (provider != null && activity.getPackageName().equals(provider.packageName)) uri = null;
    } else {
      uri = null;
    }
    callback.onReceiveValue(uri == null ? null : new Uri[] { uri });
    return true;
  }

  void cancel() {
    ValueCallback<Uri[]> callback = pending;
    pending = null;
    if (callback != null) callback.onReceiveValue(null);
  }
}
