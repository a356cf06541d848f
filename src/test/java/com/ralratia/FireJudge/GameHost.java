package com.ralratia.FireJudge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ralratia.util.UpdateView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the game app in its host (Robolectric) and prints what it shows, step by step:
 * {@code mvn -q test -Dtest=GameHost}. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkJniHelper.class)
public class GameHost {
    @Test
    public void start() throws Exception {
        ShadowSdkJniHelper.reset();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("launched " + splash.getClass().getSimpleName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("splash finishing: " + splash.isFinishing() + ", next: " + next.getComponent().getClassName());

        Activity game = Robolectric.buildActivity(FireJudge.class, next).setup().get();
        View shown = null;
        String text = null;
        Field info = UpdateView.class.getDeclaredField("minfo");
        info.setAccessible(true);
        Bitmap screen = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View view = StartTest.content(game);
            view.draw(new Canvas(screen));
            if (view != shown) {
                shown = view;
                System.out.println(game.getClass().getSimpleName() + " shows " + view.getClass().getName());
            }
            if (view instanceof UpdateView && !info.get(view).equals(text)) {
                text = (String) info.get(view);
                System.out.println("  update text: " + text);
            }
            Thread.sleep(20);
        }
        System.out.println("reached the game's native side: " + ShadowSdkJniHelper.calls);
    }
}
