/*
 * Prepares one plugin APK's resources. An AssetManager pointed at the APK's path backs a Resources
 * object that borrows the app's display metrics and configuration, so the plugin's resources
 * resolve for the current screen. A theme is made from those resources, and a context wrapper is
 * built over the application. The getters hand these same instances to every caller.
 */
package com.veltevio.sdk.plugin.main.dynamic;

import android.app.Application;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.veltevio.sdk.plugin.model.GPSDKPluginInfo;
import com.veltevio.sdk.plugin.util.ApplicationUtils;

/**
 * The plugin APK's assets, resources and theme, and the context its entries run with.
 */
public class ProxyPluginInfo {
    private final AssetManager pluginAssetsManager;
    private final Resources pluginResource;
    private final Resources.Theme pluginTheme;
    private final PluginContextWrapper pluginContextWrapper;

    public ProxyPluginInfo(GPSDKPluginInfo pluginInfo) {
        Application app = ApplicationUtils.getApplication();
        // The no-argument AssetManager constructor and addAssetPath are hidden platform APIs;
        // addAssetPath adds the APK as a source of assets and resources.
        pluginAssetsManager = new AssetManager();
        pluginAssetsManager.addAssetPath(pluginInfo.getPath());
        Resources appResources = app.getResources();
        pluginResource = new Resources(pluginAssetsManager, appResources.getDisplayMetrics(),
                appResources.getConfiguration());
        // The theme starts empty, because nothing here applies a style to it.
        pluginTheme = pluginResource.newTheme();
        pluginContextWrapper = new PluginContextWrapper(app);
    }

    public AssetManager getPluginAssetsManager() {
        return pluginAssetsManager;
    }

    public Resources getPluginResource() {
        return pluginResource;
    }

    public Resources.Theme getPluginTheme() {
        return pluginTheme;
    }

    public PluginContextWrapper getPluginContextWrapper() {
        return pluginContextWrapper;
    }
}
