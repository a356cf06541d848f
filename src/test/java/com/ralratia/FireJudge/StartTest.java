/*
 * Checks the launch path under Robolectric, with the SDK helper shadowed. The splash screen starts
 * the game activity after a delay and then finishes. The game first shows a shine view and then
 * replaces it with an update view, while the shine's fade keeps running on a thread of its own.
 * The shine's alpha is read by reflection from a private field, and the main looper is advanced by
 * hand so that posted steps run in test time.
 */
package com.ralratia.FireJudge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ralratia.util.ShineView;
import com.ralratia.util.UpdateView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkJniHelper.class)
public class StartTest {
    /**
     * Returns the first child of the content frame. Tests read it this way because the activity
     * swaps which view fills that frame.
     */
    static View content(android.app.Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void splashStartsTheGameAndFinishes() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Setup alone starts nothing; the next activity shows up only after the looper has been
        // run forward by one second.
        assertTrue(shadowOf(splash).getNextStartedActivity() == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(FireJudge.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void gameShinesThenShowsTheUpdateViewOnce() throws Exception {
        ShadowSdkJniHelper.reset();
        // a shine that an earlier test's game started would switch the game that runs now
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The name prefix matches thread classes declared inside ShineView, whose names begin
            // with it; each such thread gets up to five seconds to end.
            if (thread.getClass().getName().startsWith(ShineView.class.getName())) {
                thread.join(5000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        FireJudge game = Robolectric.buildActivity(FireJudge.class).setup().get();
        ShineView shine = (ShineView) content(game);
        Field alpha = ShineView.class.getDeclaredField("mAlpha");
        alpha.setAccessible(true);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View update = content(game);
        assertTrue(update instanceof UpdateView);

        int max = 0;
        // Polls the alpha every 10 ms for up to about five seconds, and stops early once the alpha
        // has peaked above 250 and then fallen below 10, that is, once the shine has faded in and
        // out.
        for (int i = 0; i < 500 && !(max > 250 && alpha.getInt(shine) < 10); i++) {
            max = Math.max(max, alpha.getInt(shine));
            Thread.sleep(10);
        }
        assertTrue(max > 250);
        // After the fade ends and the looper runs again, the shine must not put its own view back:
        // the content must still be the same update view instance.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(update, content(game));
    }
}
