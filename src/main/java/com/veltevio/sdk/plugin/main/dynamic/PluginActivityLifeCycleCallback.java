/*
 * Declares one callback per activity lifecycle stage, onCreate through onDestroy plus onRestart,
 * each receiving the proxy activity.
 */
package com.veltevio.sdk.plugin.main.dynamic;

import android.app.Activity;

/**
 * 起动插件activity的回调
 */

public interface PluginActivityLifeCycleCallback {
    void onCreate(Activity proxyActivity);
    void onStart(Activity proxyActivity);
    void onResume(Activity proxyActivity);
    void onPause(Activity proxyActivity);
    void onStop(Activity proxyActivity);
    void onDestroy(Activity proxyActivity);
    void onRestart(Activity proxyActivity);
}
