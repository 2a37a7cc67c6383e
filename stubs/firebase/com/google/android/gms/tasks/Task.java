// Stand-in for the Google Play services Task API that the Firebase Messaging client answers with
// (see FirebaseMessaging in this folder). A task here has succeeded when it is made; its listeners
// run on the main thread, as the real ones do.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<T> {
  private final T result;

  public Task(T result) {
    this.result = result;
  }

  public boolean isSuccessful() {
    return true;
  }

  public T getResult() {
    return result;
  }

  public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
    new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
    return this;
  }
}
