/*
 * Stand-in for the Cocos2d-x engine's activity (the engine and its GL renderer are not rebuilt):
 * it keeps the running activity, runs GL-thread work on one background thread, and swaps the
 * update view and a plain view that stands for the GL view.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.ralratia.util.UpdateView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sContext;
    private final ExecutorService glThread = Executors.newSingleThreadExecutor();
    private UpdateView mUpdateView;

    public static Cocos2dxActivity getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }

    public void runOnGLThread(Runnable runnable) {
        glThread.execute(runnable);
    }

    public void switchToUpdateView() {
        if (mUpdateView != null) {
            return;
        }
        mUpdateView = new UpdateView(this);
        setContentView(mUpdateView);
        mUpdateView.startUpdate();
    }

    public void beginSwitchToGlView() {
        View glView = new View(this);
        glView.setBackgroundColor(Color.BLACK);
        setContentView(glView);
    }

    public void switchToReloadGlView() {
        beginSwitchToGlView();
    }
}
