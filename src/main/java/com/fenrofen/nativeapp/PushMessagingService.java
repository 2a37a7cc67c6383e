/*
 * Stores push message payloads as a JSON array in shared preferences, posts each message as a
 * notification and then wakes the listener Runnable on the main thread. onMessageReceived queues
 * the payload before notifying and waking, so a woken listener already finds it through pending,
 * and removeFirst drops the oldest entry once it is handled. The queue methods lock the class, so
 * one read-modify-write of the stored array ends before the next begins.
 */
package com.fenrofen.nativeapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues each push message's data for the page, shows it as a notification and wakes the bridge
 * that PushBridge registers as listener while the page may receive events.
 */
public final class PushMessagingService extends FirebaseMessagingService {
  /**
   * Null while nothing listens, in which case a wake does nothing; volatile so a write on any
   * thread is seen by the main-thread read in wake.
   */
  static volatile Runnable listener;
  /**
   * Counts up from 1 under the class lock; each value serves as both the notification id and the
   * PendingIntent request code.
   */
  private static int notifications;

  static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences("push", Context.MODE_PRIVATE);
  }

  /** The queued payloads, oldest first; empty when there are none or they can't be read. */
  static synchronized JSONArray pending(Context context) {
    try {
      return new JSONArray(preferences(context).getString("pending", "[]"));
    } catch (JSONException unreadable) {
      return new JSONArray();
    }
  }

  static synchronized void enqueue(Context context, JSONObject payload) {
    preferences(context).edit().putString("pending", pending(context).put(payload).toString()).apply();
  }

  /**
   * On an empty queue remove(0) returns null, so the stored array stays [].
   */
  static synchronized void removeFirst(Context context) {
    JSONArray queue = pending(context);
    queue.remove(0);
    preferences(context).edit().putString("pending", queue.toString()).apply();
  }

  @Override public void onMessageReceived(RemoteMessage message) {
    JSONObject payload = new JSONObject(message.getData());
    enqueue(this, payload);
    String channel = getString(R.string.notification_channel_id);
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel(
        channel, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
    RemoteMessage.Notification shown = message.getNotification();
    String title = shown == null || shown.getTitle() == null ? getString(R.string.app_name) : shown.getTitle();
    int id;
    // A distinct request code per notification keeps FLAG_UPDATE_CURRENT from overwriting the
    // payload extra in an earlier notification's PendingIntent.
    synchronized (PushMessagingService.class) { id = ++notifications; }
    // A tap opens MainActivity with the payload, which is already queued, so the bridge only syncs.
    Intent open = new Intent(this, MainActivity.class).putExtra("notificationPayload", payload.toString());
    manager.notify(id, new Notification.Builder(this, channel)
        .setSmallIcon(R.drawable.notification_icon)
        .setContentTitle(title)
        .setContentText(shown == null ? null : shown.getBody())
        .setAutoCancel(true)
        .setContentIntent(PendingIntent.getActivity(this, id, open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
        .build());
    wake();
  }

  @Override public void onNewToken(String token) {
    wake();
  }

  /**
   * Reads the field once, so clearing the listener between the null check and the call can't lead
   * to a call on null.
   */
  private static void wake() {
    new Handler(Looper.getMainLooper()).post(() -> {
      Runnable current = listener;
      if (current != null) current.run();
    });
  }
}
