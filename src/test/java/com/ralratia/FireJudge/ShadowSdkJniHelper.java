package com.ralratia.FireJudge;

import com.ralratia.util.SdkJniHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.ralratia.util.UpdateView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** Records SdkJniHelper's native callbacks (login, logout, exit) and update reports (Updating, Updated). */
@Implements(SdkJniHelper.class)
public class ShadowSdkJniHelper {
    /**
     * Synchronized because callbacks come from the GL thread while tests read on theirs.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    protected static void loginCallBack(String code, String msg, String sid) {
        calls.add("login " + code + " " + msg + " " + sid);
    }

    @Implementation
    protected static void logoutCallBack(String code, String msg) {
        calls.add("logout " + code + " " + msg);
    }

    @Implementation
    protected static void exitCallBack(String code, String msg) {
        calls.add("exit " + code + " " + msg);
    }

    @Implementation
    protected static void Updating(String version) {
        calls.add("Updating " + version);
    }

    @Implementation
    protected static void Updated(String version, String progress, boolean success) {
        calls.add("Updated " + version + " " + progress + " " + success);
    }

    /** Each test starts as a new game process: call before the game starts. */
    public static void reset() {
        calls.clear();
        // Static fields outlive a single test, so the previous game's state is cleared here.
        ReflectionHelpers.setStaticField(SdkJniHelper.class, "sdkInterface", null);
        ReflectionHelpers.setStaticField(UpdateView.class, "updated", false);
    }

    /** Waits for the GL thread to deliver n calls, and returns them. */
    public static List<String> await(int n) throws InterruptedException {
        // Waits at most 500 × 10 ms, about 5 s, then returns whatever has arrived.
        for (int i = 0; i < 500 && calls.size() < n; i++) {
            Thread.sleep(10);
        }
        // The extra 50 ms lets any call beyond n show up, so an equality check catches unexpected
        // extras.
        Thread.sleep(50);
        // Copying a synchronized list has to hold its lock, or a concurrent add can break the
        // copy.
        synchronized (calls) {
            return new ArrayList<String>(calls);
        }
    }
}
