package com.veltevio.sdk.plugin.main.utils;

import com.veltevio.sdk.plugin.util.LogTool;
import com.veltevio.sdk.plugin.util.ReflectionUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Array;

/**
 * Joins a plugin dex to the app's class loader, so that Class.forName finds its classes.
 */
public class DexInjector
{
    private static final String TAG = "GPSDK_PLUGIN_DexInjector";

    /**
     * Opens the dex and appends its dex elements. No class is loaded through the temporary loader,
     * so that the dex is registered with the app's loader only (GPSDKDex loads the entry class).
     */
    public static boolean inject(String dexPath, String optDir, String libDir, String entryClassName)
    {
        try
        {
            // The loader of this class is taken as the app's loader, and it must keep its dex list
            // in pathList.dexElements.
            ClassLoader app = DexInjector.class.getClassLoader();
            new File(dexPath).setReadOnly(); // Android 14 loads no writable dex file
            // The temporary loader opens the dex into optDir and is used only for its element
            // list.
            DexClassLoader dex = new DexClassLoader(dexPath, optDir, libDir, app);
            Object appPathList = ReflectionUtils.getFieldValue(app, "pathList", true);
            Object appElements = ReflectionUtils.getFieldValue(appPathList, "dexElements", true);
            Object dexElements = ReflectionUtils.getFieldValue(dex, "pathList.dexElements", true);
            int appCount = Array.getLength(appElements);
            int dexCount = Array.getLength(dexElements);
            // The dex is appended, not prepended, so a class found in both the app and the dex
            // loads from the app.
            Object joined = Array.newInstance(appElements.getClass().getComponentType(), appCount + dexCount);
            System.arraycopy(appElements, 0, joined, 0, appCount);
            System.arraycopy(dexElements, 0, joined, appCount, dexCount);
            ReflectionUtils.setFieldValue(appPathList, "dexElements", joined, true);
            // Injecting the same dex twice adds its elements twice.
            return true;
        }
        catch (Throwable e)
        {
            // Any failure, reflection errors included, happens before the list is replaced, so the
            // app's list stays as it was.
            LogTool.w(TAG, "inject " + dexPath + ": " + e);
            return false;
        }
    }
}
