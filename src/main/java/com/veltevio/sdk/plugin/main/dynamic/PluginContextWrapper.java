/*
 * A context wrapper for in-process components that keeps the base context for most queries but
 * serves the loaded plugin's resources and assets from GPSDKPluginManager. getApplicationInfo
 * returns a copy made at construction, and getApplicationContext returns the application itself.
 * startActivity always adds FLAG_ACTIVITY_NEW_TASK, then rewrites explicit intents to the proxy
 * activity name when a framework class loader exists, as PluginActivityWrapper does.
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
 * 进程内组件的代理Context，用于修改resouce，assetManager，packagename等，部分组件需要使用自己的plugin对应的资源
 */
public class PluginContextWrapper extends ContextThemeWrapper {

    private static final String TAG = "PluginContextWrapper";
    private ApplicationInfo applicationInfo;

    public PluginContextWrapper(Context base) {
        //必须调用此接口设置base context
        attachBaseContext(base);
        // The base must be attached first because super.getApplicationInfo reads it; the copy
        // keeps changes to this object away from the base's ApplicationInfo.
        applicationInfo = new ApplicationInfo(super.getApplicationInfo());
    }

    @Override
    public File getFilesDir() {
        return super.getFilesDir();
    }

    @Override
    public String getPackageResourcePath() {
        return super.getPackageResourcePath();
    }

    @Override
    public String getPackageCodePath() {
        return super.getPackageCodePath();
    }

    @Override
    public File getCacheDir() {
        return super.getCacheDir();
    }

    @Override
    public PackageManager getPackageManager() {
        return super.getPackageManager();
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    @Override
    public Context getApplicationContext() {
        // Returns the application from ApplicationUtils rather than the base context's application
        // context.
        return ApplicationUtils.getApplication();
    }

    @Override
    public String getPackageName() {
        return super.getPackageName();
    }

    @Override
    public Resources getResources() {
        return GPSDKPluginManager.getInstance().getGPSDKPlugin().getmPluginResource();
    }

    @Override
    public AssetManager getAssets() {
        return GPSDKPluginManager.getInstance().getGPSDKPlugin().getmPluginAssetsManager();
    }

    @Override
    public void startActivity(Intent intent) {
        // The flag is added before any other check, so implicit intents get it too; it lets a
        // non-activity context start an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(GPSDKPluginManager.getInstance().getFrameworkClassLoader() != null) {
            ComponentName comp;
            // replace target class
            ComponentName origComp = intent.getComponent();
            // Implicit intents are started as given, apart from the added flag.
            if (origComp == null) {
                super.startActivity(intent);
                return;
            }

            String actName = origComp.getClassName();
            // The framework loader stores the real name for the next PluginActivity load and
            // returns the proxy class name.
            String className = GPSDKPluginManager.getInstance().getFrameworkClassLoader().newActivityClassName(actName);
            // The package comes from this context's getPackageName, which defers to the base
            // context.
            comp = new ComponentName(this, className);
            intent.setAction(null);
            intent.setComponent(comp);
        }
        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        // Same flag and rewrite as the single-argument overload, with options passed through
        // unchanged.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(GPSDKPluginManager.getInstance().getFrameworkClassLoader() != null) {
            ComponentName comp;
            // replace target class
            ComponentName origComp = intent.getComponent();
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
