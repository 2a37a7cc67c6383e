package com.fenrofen.nativeapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches MainActivity from the manifest's launcher intent under Robolectric, plays the
 * page's part through the WebView stand-in and prints each step. Run it with
 * {@code mvn -q test -Dtest=StartExample}; it writes the window before and after the reveal to
 * target/start-loading.png and target/start-revealed.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
  @Test public void start() throws Throwable {
    Launch app = new Launch();
    System.out.println("launched " + app.activity.getComponentName().getClassName() + ", loading " + app.page.getLastLoadedUrl());
    app.page.startPage();
    Launch.idle();
    System.out.println("page started: splash " + app.splash());
    app.ready("loading", 40);
    System.out.println("page reports loading 40: splash " + app.splash());
    screenshot(app, "target/start-loading.png");
    Launch.later(100);
    app.ready("ready", 100);
    System.out.println("page reports ready 100: splash " + app.splash());
    app.page.finishPage();
    app.ready("ready", 100);
    System.out.println("page finished at progress 100: splash " + app.splash());
    app.page.drawFrame();
    Launch.idle();
    System.out.println("frame drawn: splash " + app.splash());
    screenshot(app, "target/start-revealed.png");
    app.post("{\"type\":\"request-push-token\"}", Launch.ORIGIN, true);
    System.out.println("page asked for the push token and received: " + app.page.answer("push-token", "true"));
  }

  private static void screenshot(Launch app, String file) throws Exception {
    View window = app.activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
