// Stand-in for the Google Play services Task API that the Firebase Messaging client answers with
// (see FirebaseMessaging in this folder).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
  void onComplete(Task<T> task);
}
