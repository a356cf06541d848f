/*
 * Reads the update URL's port from the localVersion.xml asset and starts UpdateServer there,
 * offering a library file as version 1.0.0.1. It then launches SplashActivity and the activity it
 * starts, printing what appears. After the splash has had one simulated second to start its
 * successor, FireJudge is built from that intent. The main looper is then stepped one task at a
 * time for 100 windows of 100 ms, printing each new content view and each change of UpdateView's
 * minfo text. Finally the server is stopped and the calls recorded by ShadowSdkJniHelper are
 * printed.
 */
package com.ralratia.FireJudge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.ralratia.util.UpdateView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import updateserver.UpdateServer;

/**
 * Starts the update server's stand-in on the port that assets/localVersion.xml names, offering the
 * library -Dupdate.library names (the JDK's libsyslookup.so by default) as 1.0.0.1, then starts the
 * game app in its host (Robolectric) and prints what it shows, step by step:
 * {@code ./build.sh -q test -Dtest=GameHost}. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkJniHelper.class)
public class GameHost {
    @Test
    public void start() throws Exception {
        ShadowSdkJniHelper.reset();
        // The \A delimiter matches only at the start of input, so next() returns the whole asset
        // as one string.
        String local = new Scanner(RuntimeEnvironment.getApplication().getAssets().open("localVersion.xml"), "UTF-8")
                .useDelimiter("\\A").next();
        String library = System.getProperty("update.library", System.getProperty("java.home") + "/lib/libsyslookup.so");
        // The (?s) flag lets .* span line breaks, so the replacement keeps just the text inside
        // the url element, and only its port is used.
        HttpServer server = UpdateServer.start(new URL(local.replaceAll("(?s).*<url>(.*)</url>.*", "$1")).getPort(),
                new File(library), "1.0.0.1");
        System.out.println("update server offers " + library);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("launched " + splash.getClass().getSimpleName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("splash finishing: " + splash.isFinishing() + ", next: " + next.getComponent().getClassName());

        Activity game = Robolectric.buildActivity(FireJudge.class, next).setup().get();
        View shown = null;
        String text = null;
        // minfo is private, so it is read by reflection; the loop prints its value whenever it
        // changes.
        Field info = UpdateView.class.getDeclaredField("minfo");
        info.setAccessible(true);
        Bitmap screen = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100; i++) {
            long until = SystemClock.uptimeMillis() + 100;
            // one task at a time, so that each update text shows
            for (long task; (task = main.getNextScheduledTaskTime().toMillis()) > 0 && task <= until; ) {
                main.runOneTask();
                View view = StartTest.content(game);
                if (view != shown) {
                    shown = view;
                    System.out.println(game.getClass().getSimpleName() + " shows " + view.getClass().getName()
                            + (view.getClass() == View.class ? " (the Cocos2d-x stand-in's GL view)" : ""));
                }
                if (view instanceof UpdateView && !info.get(view).equals(text)) {
                    text = (String) info.get(view);
                    System.out.println("  update text: " + text);
                }
            }
            // Moves the clock to the end of the window when the tasks run did not already reach
            // it.
            main.idleFor(Duration.ofMillis(Math.max(0, until - SystemClock.uptimeMillis())));
            // Draws the current content view into the 1280 by 720 bitmap after each window.
            StartTest.content(game).draw(new Canvas(screen));
            // Gives real time to background work, such as the download, between windows.
            Thread.sleep(20);
        }
        server.stop(0);
        System.out.println("update reports and native callbacks: " + ShadowSdkJniHelper.calls);
    }
}
