/*
 * A ContextThemeWrapper placed over an activity context. File, cache, code path, package manager
 * and application queries go to the app context given at construction, the package name comes from
 * the application, and resources and assets come from the plugin currently held by
 * GPSDKPluginManager. When a framework class loader exists, startActivity rewrites explicit
 * intents to target the proxy activity name from that loader, which remembers the real target for
 * the later class load.
 */
package com.veltevio.sdk.plugin.main.dynamic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.veltevio.sdk.plugin.main.GPSDKPluginManager;
import com.veltevio.sdk.plugin.util.ApplicationUtils;

import java.io.File;

/**
 * activity的wrapper，代替activity的context，修改进程内操作组件的context
 */

public class PluginActivityWrapper extends ContextThemeWrapper {

    /**
     * 应用的context
     */
    private Context mAppWrapper;

    public PluginActivityWrapper(Context context, Context app, ProxyPluginInfo proxyPluginInfo) {
        // The no-argument ContextThemeWrapper constructor leaves the base unset, so attaching here
        // makes every call not overridden below use context; proxyPluginInfo is not stored.
        super();
        this.attachBaseContext(context);
        mAppWrapper = app;
    }

    @Override
    public File getFilesDir() {
        return mAppWrapper.getFilesDir();
    }

    @Override
    public String getPackageResourcePath() {
        return mAppWrapper.getPackageResourcePath();
    }

    @Override
    public String getPackageCodePath() {
        return mAppWrapper.getPackageCodePath();
    }

    @Override
    public File getCacheDir() {
        return mAppWrapper.getCacheDir();
    }

    @Override
    public PackageManager getPackageManager() {
        return mAppWrapper.getPackageManager();
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        return mAppWrapper.getApplicationInfo();
    }

    @Override
    public Context getApplicationContext() {
        return mAppWrapper.getApplicationContext();
    }

    @Override
    public String getPackageName() {

        // Taken from the application rather than mAppWrapper.
        return ApplicationUtils.getApplication().getPackageName();
    }

    @Override
    public Resources getResources() {
        // Resources and assets are fetched from the manager on each call, so they follow whichever
        // plugin it holds at that moment.
        return GPSDKPluginManager.getInstance().getGPSDKPlugin().getmPluginResource();
    }

    @Override
    public AssetManager getAssets() {
        return GPSDKPluginManager.getInstance().getGPSDKPlugin().getmPluginAssetsManager();
    }

    @Override
    public void startActivity(Intent intent) {
        if(GPSDKPluginManager.getInstance().getFrameworkClassLoader() != null) {
            ComponentName comp;
            // replace target class
            ComponentName origComp = intent.getComponent();
            // Intents without an explicit component pass through unchanged, since there is no
            // class name to proxy.
            if (origComp == null) {
                super.startActivity(intent);
                return;
            }

            String actName = origComp.getClassName();
            // The loader records actName and returns the fixed proxy name, so an intent for plugin
            // activity X leaves here targeting PluginActivity, and X is what the loader builds
            // when that class loads.
            String className = GPSDKPluginManager.getInstance().getFrameworkClassLoader().newActivityClassName(actName);
            // ComponentName takes its package from this context's getPackageName, which is the
            // application package.
            comp = new ComponentName(this, className);
            // The action is cleared so only the rewritten component decides the target.
            intent.setAction(null);
            intent.setComponent(comp);
        }
        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        if(GPSDKPluginManager.getInstance().getFrameworkClassLoader() != null) {
            ComponentName comp;
            // replace target class
            ComponentName origComp = intent.getComponent();
            // Same rewrite as the single-argument overload, with options passed through unchanged.
            if (origComp == null) {
                super.startActivity(intent, options);
                return;
            }

            String actName = origComp.getClassName();
            String className = GPSDKPluginManager.getInstance().getFrameworkClassLoader().newActivityClassName(actName);
            comp = new ComponentName(this, className);
            intent.setAction(null);
            intent.setComponent(comp);
        }
        super.startActivity(intent, options);
    }
}
