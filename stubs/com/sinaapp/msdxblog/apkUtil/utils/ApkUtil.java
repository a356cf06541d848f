/*
 * Stand-in for the outside apkUtil library (not served): reads an APK's package name, label and
 * icon through Debian's `aapt dump badging`.
 */
package com.sinaapp.msdxblog.apkUtil.utils;

import com.sinaapp.msdxblog.apkUtil.entity.ApkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApkUtil {
    public ApkInfo getApkInfo(String apkPath) throws Exception {
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", apkPath).redirectErrorStream(true).start();
        InputStream in = aapt.getInputStream();
        String badging = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        String packageName = find(badging, "package: name='([^']*)'");
        if (packageName == null) {
            throw new IOException("not an APK: " + apkPath + ": " + badging.trim());
        }
        return new ApkInfo(packageName, find(badging, "application-label:'([^']*)'"),
                find(badging, "application: .*icon='([^']*)'"));
    }

    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }
}
