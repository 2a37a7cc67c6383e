/*
 * Checks the push flow end to end: the page asks for the token by posted message and receives it
 * through a script. Delivered messages become notifications and queued payloads that are offered
 * to the page one at a time. Notification taps and tray intents feed the same queue, and clearing
 * the identity resets everything. Messages are delivered by starting PushMessagingService with
 * extras, and the page's replies come from answering its pending scripts.
 */
package com.fenrofen.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private static final String REQUEST = "{\"type\":\"request-push-token\"}";

  /** The token of the push-token event the page receives next, or null. */
  private static String token(Launch app) {
    // Answers the oldest script containing push-token with true and pulls the token out of its
    // JSON; a matching script without a token fails the test.
    String script = app.page.answer("push-token", "true");
    if (script == null) return null;
    Matcher token = Pattern.compile("\"token\":\"([^\"]+)\"").matcher(script);
    assertTrue(token.find());
    return token.group(1);
  }

  private static void deliver(String id) {
    // The id extra becomes the payload's data and the title extra becomes the notification title;
    // keys starting with gcm. are kept out of the data.
    Intent message = new Intent().putExtra("id", id).putExtra("gcm.notification.title", "New " + id);
    Robolectric.buildService(PushMessagingService.class, message).create().startCommand(0, 1);
    // Runs the wake that the service posted to the main looper.
    Launch.idle();
  }

  private static NotificationManager notifications(Launch app) {
    return app.activity.getSystemService(NotificationManager.class);
  }

  /**
   * Only a main-frame message from the host origin gets the token, exactly once per request even
   * after 30 s. After a navigation the page must ask again, and it gets the same token.
   */
  @Test public void hostMainFrameGetsTokenAgainAfterEachNavigation() throws Throwable {
    Launch app = new Launch();
    app.post(REQUEST, "https://elsewhere.example", true);
    app.post(REQUEST, Launch.ORIGIN, false);
    assertNull(token(app));
    app.post(REQUEST, Launch.ORIGIN, true);
    String token = token(app);
    assertTrue(token != null && !token.isEmpty());
    Launch.later(30000);
    assertNull("one event per token", token(app));
    app.page.startPage();
    Launch.later(30000);
    assertNull("the new page must ask first", token(app));
    app.post(REQUEST, Launch.ORIGIN, true);
    assertEquals(token, token(app));
  }

  @Test public void clearingIdentityEmptiesQueueCancelsNotificationsAndRenewsToken() throws Throwable {
    Launch app = new Launch();
    app.post(REQUEST, Launch.ORIGIN, true);
    String first = token(app);
    deliver("1");
    assertEquals(1, shadowOf(notifications(app)).size());
    app.post("{\"type\":\"clear-notification-identity\"}", Launch.ORIGIN, true);
    assertEquals(0, PushMessagingService.pending(app.activity).length());
    assertEquals(0, shadowOf(notifications(app)).size());
    app.post(REQUEST, Launch.ORIGIN, true);
    String second = token(app);
    assertTrue(second != null);
    // Clearing deletes the token, so the next request issues a new one.
    assertNotEquals(first, second);
  }

  @Test public void messagesAreNotifiedAndHandedToPageOneAtATime() throws Throwable {
    Launch app = new Launch();
    app.post(REQUEST, Launch.ORIGIN, true);
    token(app);
    deliver("1");
    deliver("2");
    assertEquals(2, shadowOf(notifications(app)).size());
    assertEquals(2, PushMessagingService.pending(app.activity).length());
    assertNull("the next waits for the page", app.page.answer("\"id\":\"2\"", "true"));
    assertTrue(app.page.answer("\"type\":\"notification\"", "true").contains("\"payload\":{\"id\":\"1\"}"));
    // After a true reply and idling, the confirmed payload 1 is gone from the queue.
    Launch.idle();
    assertEquals(1, PushMessagingService.pending(app.activity).length());
    assertTrue(app.page.answer("\"type\":\"notification\"", "false").contains("\"payload\":{\"id\":\"2\"}"));
    assertEquals("kept until the page confirms", 1, PushMessagingService.pending(app.activity).length());
  }

  @Test public void notificationTapsSyncOrQueueTrayExtrasOnce() throws Throwable {
    Launch app = new Launch();
    app.post(REQUEST, Launch.ORIGIN, true);
    token(app);
    deliver("1");
    app.page.answer("\"payload\":{\"id\":\"1\"}", "true");
    Intent own = shadowOf(shadowOf(notifications(app)).getAllNotifications().get(0).contentIntent).getSavedIntent();
    assertTrue(own.hasExtra("notificationPayload"));
    app.controller.newIntent(own);
    Launch.idle();
    // Handling the tap strips the payload extra, and since payload 1 was already confirmed the
    // queue ends empty.
    assertFalse(own.hasExtra("notificationPayload"));
    assertEquals(0, PushMessagingService.pending(app.activity).length());

    // An intent with google. and gcm. extras, like a tray notification's; its id extra becomes
    // payload 2.
    Intent tray = new Intent(app.activity, MainActivity.class)
        .putExtra("google.message_id", "m1").putExtra("gcm.n.e", "1").putExtra("id", "2");
    app.controller.newIntent(tray);
    Launch.idle();
    assertTrue(app.page.answer("\"type\":\"notification\"", "true").contains("\"payload\":{\"id\":\"2\"}"));
    Launch.idle();
    // Delivering the same tray intent again queues nothing more.
    app.controller.newIntent(tray);
    Launch.idle();
    assertEquals(0, PushMessagingService.pending(app.activity).length());
    assertNull(app.page.answer("\"type\":\"notification\"", "true"));
  }

  @Test public void firstResumeAsksForNotificationPermission() {
    Launch app = new Launch();
    ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
    app.controller.pause().resume();
    // Pausing and resuming asks nothing new: the last request is the same object.
    assertSame(asked, shadowOf(app.activity).getLastRequestedPermission());
  }
}
