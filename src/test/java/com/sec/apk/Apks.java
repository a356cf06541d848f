/*
 * Builds a small APK in three steps. It writes the icon, the extra res files and a minimal
 * manifest into a temporary folder, then runs aapt on that folder against the system framework
 * resources. It then copies the produced zip entry by entry into dir/pkg.apk and, if asked, adds a
 * jar manifest that lists every entry name.
 */
package com.sec.apk;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Small APKs for tests, built by Debian's aapt from the icon and the res files, with a jar manifest as a signed APK has. */
public class Apks {
    public static File build(File dir, String pkg, String label, byte[] iconPng, Map<String, byte[]> res)
            throws Exception {
        // This overload keeps the jar manifest.
        return build(dir, pkg, label, iconPng, res, true);
    }

    /** Without jarManifest, as an APK signed only by the newer schemes: no META-INF/MANIFEST.MF. */
    public static File build(File dir, String pkg, String label, byte[] iconPng, Map<String, byte[]> res,
            boolean jarManifest) throws Exception {
        File work = Files.createTempDirectory("apk").toFile();
        File drawable = new File(work, "res/drawable");
        drawable.mkdirs();
        Files.write(new File(drawable, "icon.png").toPath(), iconPng);
        for (Map.Entry<String, byte[]> entry : res.entrySet()) {
            File file = new File(work, entry.getKey());
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), entry.getValue());
        }
        // The manifest points at @drawable/icon, which matches the icon.png written above. pkg and
        // label go into the XML unescaped, so they must contain no quotes or angle brackets.
        Files.write(new File(work, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android="
                + "\"http://schemas.android.com/apk/res/android\" package=\"" + pkg + "\"><application"
                + " android:label=\"" + label + "\" android:icon=\"@drawable/icon\"/></manifest>").getBytes());
        File unsigned = new File(work, "unsigned.apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", work + "/AndroidManifest.xml", "-S",
                work + "/res", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.getPath())
                .inheritIO().start();
        // A nonzero exit aborts the build. aapt's own output goes to the test's console through
        // inheritIO.
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        File apk = new File(dir, pkg + ".apk");
        ZipFile in = new ZipFile(unsigned);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk));
        StringBuilder manifest = new StringBuilder("Manifest-Version: 1.0\n\n");
        for (ZipEntry entry : Collections.list(in.entries())) {
            // Entries are rebuilt from their names alone, so each one is written with the stream's
            // default deflate compression rather than aapt's choices.
            out.putNextEntry(new ZipEntry(entry.getName()));
            out.write(in.getInputStream(entry).readAllBytes());
            // Each entry gets a Name section with no digest attributes, and blank lines separate
            // the sections.
            manifest.append("Name: ").append(entry.getName()).append("\n\n");
        }
        // When jarManifest is false, no META-INF entry is added at all.
        if (jarManifest) {
            out.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            out.write(manifest.toString().getBytes());
        }
        out.close();
        in.close();
        return apk;
    }
}
