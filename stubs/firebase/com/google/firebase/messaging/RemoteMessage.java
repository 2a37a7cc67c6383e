// Stand-in for the Firebase Messaging client's message (see FirebaseMessaging in this folder),
// read from the extras of the intent that delivers it: string extras are its data, less the
// google. and gcm. keys; gcm.notification.title and gcm.notification.body make its notification.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
  private final Map<String, String> data = new HashMap<>();
  private final Notification notification;

  public RemoteMessage(Bundle extras) {
    for (String key : extras.keySet()) {
      Object value = extras.get(key);
      if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")) data.put(key, (String) value);
    }
    String title = extras.getString("gcm.notification.title"), body = extras.getString("gcm.notification.body");
    notification = title == null && body == null ? null : new Notification(title, body);
  }

  public Map<String, String> getData() {
    return data;
  }

  public Notification getNotification() {
    return notification;
  }

  public static final class Notification {
    private final String title, body;

    Notification(String title, String body) {
      this.title = title;
      this.body = body;
    }

    public String getTitle() {
      return title;
    }

    public String getBody() {
      return body;
    }
  }
}
