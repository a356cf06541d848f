/*
 * A plain ClassLoader wrapper around a given parent that proxies activities the same way as
 * FrameworkBaseDexClassLoader. newActivityClassName stores the real activity name and returns
 * PLUGIN_ACTIVITY_NAME; loading that name builds a proxy dex through
 * ActivityOverrider.createProxyDex and loads PluginActivity from a child DexClassLoader cached per
 * activity name. Unlike the dex-based variant it has no dex path and no findLibrary override, so
 * other names resolve only through the parent.
 */
package com.veltevio.sdk.plugin.main.dynamic;

import android.os.Build;

import com.veltevio.sdk.plugin.config.FilePath;
import com.veltevio.sdk.plugin.main.GPSDKPluginManager;
import com.veltevio.sdk.plugin.util.LogTool;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 框架类加载器
 */
public class FrameworkClassLoader extends ClassLoader implements IFrameworkClassLoader{
    public static String TAG = "GPSDK_PLUGIN_FrameworkClassLoader";

    /**
     * 管理代理插件Activity的classloader，一个Activity类对应一个classloader
     */
    private final Map<String, ClassLoader> mProxyActivityLoaderMap = new HashMap<>();

    /**
     * 当前这个classloader需要加载的activity
     */
    private String mActivityClass;

    public static final String PLUGIN_ACTIVITY_NAME = "com.veltevio.sdk.view.PluginActivity";

    public FrameworkClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    public String newActivityClassName(String actName) {
        // A single field holds the pending name, so this call must come right before the matching
        // load of PLUGIN_ACTIVITY_NAME.
        mActivityClass = actName;
        return PLUGIN_ACTIVITY_NAME;
    }

    @Override
    protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
        try {
            // A failed proxy load is printed and then retried as an ordinary parent-first lookup
            // of the same name.
            if (className.equals(PLUGIN_ACTIVITY_NAME))
                return loadActivityClass(mActivityClass);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return super.loadClass(className, resolve);
    }

    /**
     * 加载activity，从dex中加载
     * @param activtyClassName 包名+类名
     * @return 代理Activity类
     */
    private Class<?> loadActivityClass(final String activtyClassName) throws ClassNotFoundException {

        LogTool.i(TAG, "LoadActivityClass: " + activtyClassName);
        // The proxy dex is requested on every load, even when a cached loader for this name
        // already exists.
        File dexSavePath = ActivityOverrider.createProxyDex(GPSDKPluginManager.getInstance().getGPSDKPlugin().getProxyPluginInfo(), activtyClassName, true);

        ClassLoader actLoader = mProxyActivityLoaderMap.get(activtyClassName);
        if (actLoader == null) {
            actLoader = new DexClassLoader(dexSavePath.getAbsolutePath(), FilePath.GUOPAN_SDK_PLUGIN_DEX_OPT, FilePath.GUOPAN_SDK_PLUGIN_DEX_LIB, this) {

                @Override
                protected Class<?> loadClass(String clsName, boolean resolve) throws ClassNotFoundException {
                    LogTool.i("PlugActClassLoader(" + activtyClassName + ")", "loadClass: " + clsName);
                    Class<?> clz = null;
                    // The child defines PluginActivity from its own dex; every other class is
                    // delegated through this loader to the parent.
                    if (PLUGIN_ACTIVITY_NAME.equals(clsName)) {
                        clz = findLoadedClass(clsName);
                        if (clz == null) {
                            LogTool.i("PlugActClassLoader(" + activtyClassName + ")", "findClass");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                clz = findClass(clsName);
                            }
                        }
                        if (resolve) {
                            this.resolveClass(clz);
                        }
                    } else {
                        clz = super.loadClass(clsName, resolve);
                    }
                    return clz;
                }
            };
            // Caching by activity name lets repeated launches of one activity reuse the same
            // loader and class.
            mProxyActivityLoaderMap.put(activtyClassName, actLoader);
        }
        return actLoader.loadClass(PLUGIN_ACTIVITY_NAME);
    }
}
