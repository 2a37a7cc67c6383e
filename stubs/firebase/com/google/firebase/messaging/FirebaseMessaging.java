// Stand-in for the Firebase Messaging client. Firebase Cloud Messaging needs Google Play services
// and Google's servers, which no machine here has, so this plays FCM's part: it issues a random
// token and forgets it on deleteToken(), so that the next getToken() issues another.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
  private String token;

  public static FirebaseMessaging getInstance() {
    return INSTANCE;
  }

  public synchronized Task<String> getToken() {
    if (token == null) token = UUID.randomUUID().toString();
    return new Task<>(token);
  }

  public synchronized Task<Void> deleteToken() {
    token = null;
    return new Task<>(null);
  }
}
