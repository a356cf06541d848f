package com.veltevio.sdk.plugin.main.utils;

import android.content.Context;
import android.os.Build;

import com.veltevio.sdk.plugin.util.LogTool;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Copies a plugin's native libraries for this device.
 */
public class SoLibManager
{
    private static final SoLibManager soLoader = new SoLibManager();

    public static SoLibManager getSoLoader()
    {
        return soLoader;
    }

    /** Copies the plugin's lib/ABI/*.so of the first of this device's ABIs that it has to libDir. */
    public void copyPluginSoLib(Context context, String apkPath, String libDir)
    {
        try
        {
            ZipFile apk = new ZipFile(apkPath);
            try
            {
                // SUPPORTED_ABIS lists the most preferred ABI first, so on a 64-bit ARM device
                // arm64-v8a is tried before armeabi-v7a.
                for (String abi : Build.SUPPORTED_ABIS)
                {
                    String prefix = "lib/" + abi + "/";
                    boolean found = false;
                    for (ZipEntry entry : Collections.list(apk.entries()))
                    {
                        String name = entry.getName();
                        // Only files directly in the ABI folder count: lib/arm64-v8a/libx.so
                        // qualifies, while lib/arm64-v8a/sub/liby.so has a slash after the prefix
                        // and is skipped.
                        if (name.startsWith(prefix) && name.endsWith(".so") && name.indexOf('/', prefix.length()) < 0)
                        {
                            // The target keeps only the file name, so lib/arm64-v8a/libx.so is
                            // written as libDir/libx.so.
                            File target = new File(libDir, name.substring(prefix.length()));
                            target.getParentFile().mkdirs();
                            InputStream in = apk.getInputStream(entry);
                            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            in.close();
                            found = true;
                        }
                    }
                    // Stopping at the first ABI with a hit keeps one ABI's libraries together
                    // rather than mixing ABIs.
                    if (found)
                    {
                        return;
                    }
                }
            }
            finally
            {
                // The zip is closed on the early return as well as at the end of the loop.
                apk.close();
            }
        }
        catch (Exception e)
        {
            // Any failure, including a missing APK, is only logged; libraries already copied stay
            // in place.
            LogTool.w("GPSDK_PLUGIN_SoLibManager", "copy libraries of " + apkPath + ": " + e);
        }
    }
}
