// Stand-in for the Google Play services Task API that the Firebase Messaging client answers with
// (see FirebaseMessaging in this folder). A task here is complete when it is made; its listeners
// run on the main thread, as the real ones do.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<T> {
  private final T result;
  private final boolean successful;

  public Task(T result, boolean successful) {
    this.result = result;
    this.successful = successful;
  }

  public boolean isSuccessful() {
    return successful;
  }

  public T getResult() {
    if (!successful) throw new IllegalStateException("task failed");
    return result;
  }

  public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
    new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
    return this;
  }
}
