/*
 * A BaseDexClassLoader that replaces the fixed PluginActivity class name with a per-activity proxy
 * class. A caller first passes the real activity name to newActivityClassName, which stores it and
 * returns PLUGIN_ACTIVITY_NAME to put in the intent. When that name is later loaded, loadClass has
 * ActivityOverrider.createProxyDex build a proxy dex for the stored activity and loads
 * PluginActivity from it through a child DexClassLoader cached per activity name. Every other name
 * uses normal parent-first loading, and native library lookup goes to the parent loader.
 */
package com.veltevio.sdk.plugin.main.dynamic;

import android.annotation.TargetApi;
import android.os.Build;

import com.veltevio.sdk.plugin.config.FilePath;
import com.veltevio.sdk.plugin.main.GPSDKPluginManager;
import com.veltevio.sdk.plugin.util.LogTool;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@TargetApi(14)
public class FrameworkBaseDexClassLoader extends BaseDexClassLoader implements IFrameworkClassLoader {
    public static String TAG = "GPSDK_PLUGIN_FrameworkClassLoader";

    /**
     * 父classloader，用于查找native库
     */
    private BaseDexClassLoader mParent;
    /**
     * 管理代理插件Activity的classloader，一个Activity类对应一个classloader
     */
    private final Map<String, ClassLoader> mProxyActivityLoaderMap;
    /**
     * 当前这个classloader需要加载的activity
     */
    private String mActivityClass;

    public static final String PLUGIN_ACTIVITY_NAME = "com.veltevio.sdk.view.PluginActivity";

    public FrameworkBaseDexClassLoader(String dexPath, File optimizedDirectory, String librarySearchPath, BaseDexClassLoader parent) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
        // mParent is kept only for findLibrary, which overrides lookup, so the librarySearchPath
        // given to super is not consulted for native libraries.
        this.mParent = parent;
        this.mProxyActivityLoaderMap = new HashMap<String, ClassLoader>();
    }

    @Override
    public String findLibrary(String name) {
        return mParent.findLibrary(name);
    }

    @Override
    public String newActivityClassName(String actName) {
        // Only the latest name is kept: the next load of PLUGIN_ACTIVITY_NAME proxies whichever
        // activity was passed most recently, so this call must precede that load.
        mActivityClass = actName;
        return PLUGIN_ACTIVITY_NAME;
    }

    @Override
    protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
        try {
            // A ClassNotFoundException from the proxy path is printed, and loading then falls
            // through to super.loadClass for the same name.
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
        // createProxyDex runs on every load, before the cache lookup; its file is used only when a
        // new child loader is built.
        File dexSavePath = ActivityOverrider.createProxyDex(GPSDKPluginManager.getInstance().getGPSDKPlugin().getProxyPluginInfo(), activtyClassName, true);

        ClassLoader actLoader = mProxyActivityLoaderMap.get(activtyClassName);
        // One child loader per activity name, with fixed optimized-dex and native library
        // directories and this loader as its parent.
        if (actLoader == null) {
            actLoader = new DexClassLoader(dexSavePath.getAbsolutePath(), FilePath.GUOPAN_SDK_PLUGIN_DEX_OPT, FilePath.GUOPAN_SDK_PLUGIN_DEX_LIB, this) {

                @Override
                protected Class<?> loadClass(String clsName, boolean resolve) throws ClassNotFoundException {
                    LogTool.i("PlugActClassLoader(" + activtyClassName + ")", "loadClass: " + clsName);
                    Class<?> clz = null;
                    // Only PLUGIN_ACTIVITY_NAME is defined from the child's own dex, first
                    // checking findLoadedClass, so each child holds its own PluginActivity; all
                    // other names delegate upward through this loader.
                    if (PLUGIN_ACTIVITY_NAME.equals(clsName)) {
                        clz = findLoadedClass(clsName);
                        if (clz == null) {
                            LogTool.i("PlugActClassLoader(" + activtyClassName + ")", "findClass");
                            // findClass runs only on API 14 and above.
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
            mProxyActivityLoaderMap.put(activtyClassName, actLoader);
        }
        // Loading through the child makes its override return the proxy class built for this
        // activity name.
        return actLoader.loadClass(PLUGIN_ACTIVITY_NAME);
    }
}
