/*
 * Exercises AcUtil's scans, monitors and updater, plus HttpComm, against a local HTTP server and a
 * Robolectric package manager and activity manager that the test fills itself. setUp clears
 * AcUtil's static caches, starts the server on a free loopback port and points NetStream at it. It
 * then installs two aapt-built APKs, com.cheat.one and com.clean.app, each also listed as a
 * running process. Each test writes its own cheat library file (pk2svd) and reads results through
 * callbacks that feed blocking queues, so assertions wait with timeouts for work done on other
 * threads.
 */
package com.misarel.acsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.text.Html;

import com.misarel.av.util.HttpComm;
import com.misarel.av.util.MD5;
import com.misarel.similar.engine.Jni;
import com.sec.apk.Apks;
import com.sun.net.httpserver.HttpServer;

import FJSnneo.skeleton.NetStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The anti-cheat library's jobs, on APKs that aapt builds here, installed and running through
 * Robolectric, with a report and update server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AcUtilTest {
    /**
     * Bodies posted to /anticheat/report, in arrival order; each poll takes one report out.
     */
    private final BlockingQueue<String> reports = new LinkedBlockingQueue<String>();
    /**
     * The process list given to the shadow ActivityManager; after editing it, call updateRunning
     * for the change to show.
     */
    private final List<RunningAppProcessInfo> running = new ArrayList<RunningAppProcessInfo>();
    private Application context;
    private HttpServer server;
    private String base;
    /**
     * What /library serves; volatile because server threads read it while a test thread sets it.
     */
    private volatile String served = "{}";
    private File cheatApk;

    @Before
    public void setUp() throws Exception {
        // AcUtil keeps these caches in static fields, so fresh empty ones stop one test's loaded
        // data from leaking into the next.
        ReflectionHelpers.setStaticField(AcUtil.class, "valueMap", new HashMap<String, Object>());
        ReflectionHelpers.setStaticField(AcUtil.class, "simHashList", new HashSet<String>());
        ReflectionHelpers.setStaticField(AcUtil.class, "pHashList", new HashSet<String>());
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back below into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/anticheat/report", exchange -> {
            reports.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            answer(exchange, 200, "{}");
        });
        // The handler reads base when a request arrives, after it is set below, so the url points
        // back at this server's /library.
        server.createContext("/anticheat/update", exchange -> answer(exchange, 200,
                "{\"version\":\"2\",\"url\":\"" + base + "/library\"}"));
        // Answers 500 so that HttpComm's non-200 path can be checked.
        server.createContext("/anticheat/broken", exchange -> answer(exchange, 500, "{}"));
        server.createContext("/library", exchange -> answer(exchange, 200, served));
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        System.setProperty(NetStream.SERVER_SETTING, base);
        // The test app's own process, with pid 1.
        running.add(new RunningAppProcessInfo(context.getPackageName(), 1, new String[] {context.getPackageName()}));
        // The styled label checks that the scan reports only its plain text, Cheat One, as the
        // installed app's name.
        cheatApk = install("com.cheat.one", Html.fromHtml("<b>Cheat</b> One", 0), 0);
        install("com.clean.app", "Clean App", 2);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, int code, String body)
            throws java.io.IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Icons of shapes far apart in pHash: 0 a gradient, 1 a disc, 2 stripes; dotted adds a black pixel. */
    private static Bitmap icon(int shape, boolean dotted) {
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                // Gray level v per shape: the gradient at x=10, y=3 gives (50+6)%256=56; the disc
                // around (16,20) takes distances squared under 200, a radius of about 14; the
                // stripes flip every 6 rows.
                int v = shape == 0 ? (x * 5 + y * 2) % 256
                        : shape == 1 ? ((x - 16) * (x - 16) + (y - 20) * (y - 20) < 200 ? 230 : 30)
                        : (y / 6) % 2 == 0 ? 220 : 40;
                // v raises red and lowers green with blue fixed, so v=56 gives rgb(56,199,80).
                bitmap.setPixel(x, y, Color.rgb(v, 255 - v, 80));
            }
        }
        if (dotted) {
            // One black pixel changes the PNG, and so the APK's MD5, while the icon stays close
            // enough to the plain one to be found as similar.
            bitmap.setPixel(40, 40, Color.BLACK);
        }
        return bitmap;
    }

    /** Builds an APK with aapt, installs it, and runs it. */
    private File install(String pkg, CharSequence label, int shape) throws Exception {
        return install(pkg, label, icon(shape, false), true);
    }

    private File install(String pkg, CharSequence label, Bitmap icon, boolean jarManifest) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);
        File apk = Apks.build(Files.createTempDirectory("apks").toFile(), pkg, label.toString(), png.toByteArray(),
                Collections.<String, byte[]>emptyMap(), jarManifest);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
        // pids follow the list size: with the app's own process first, com.cheat.one gets 10001
        // and com.clean.app 10002.
        running.add(new RunningAppProcessInfo(pkg, 10000 + running.size(), new String[] {pkg}));
        updateRunning();
        return apk;
    }

    private void updateRunning() {
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(running);
    }

    private static String phashOf(Bitmap icon) throws Exception {
        File file = File.createTempFile("icon", ".png");
        FileOutputStream out = new FileOutputStream(file);
        icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Getphash returns hex, which is written as decimal text into simhash_icon, so hex ff
        // would become 255.
        return new BigInteger(new Jni().Getphash(file.getPath()), 16).toString();
    }

    /** Writes the cheat library: one entry under pkg. */
    private void library(String pkg, String md5, String name, String iconHash) throws Exception {
        // md5 0 matches no real APK and simhash_res_new is fixed, so only the given package, MD5
        // or icon hash can cause a hit.
        JSONObject entry = new JSONObject().put("apk_md5", md5).put("apk_name", name)
                .put("simhash_res_new", "[0, 0]").put("simhash_icon", iconHash);
        // Replaces the whole pk2svd file, so a later call drops earlier entries.
        Files.write(new File(context.getFilesDir(), "pk2svd").toPath(),
                new JSONObject().put(pkg, new JSONArray().put(entry)).toString().getBytes());
    }

    private List<CheatingItem> scan(ScanRange range, ScanType type) throws Exception {
        BlockingQueue<List<CheatingItem>> result = new LinkedBlockingQueue<List<CheatingItem>>();
        AcUtil.scanApps(context, range, type, result::add);
        // Null after 30 s means the callback never ran, and assertNotNull fails the test.
        List<CheatingItem> items = result.poll(30, TimeUnit.SECONDS);
        assertNotNull(items);
        return items;
    }

    private static String names(List<CheatingItem> items) {
        StringBuilder text = new StringBuilder();
        for (CheatingItem item : items) {
            // One apkName/pkgName/details; group per item, e.g. Cheat One Pro/com.cheat.one/Cheat
            // One Pro;.
            text.append(item.apkName).append("/").append(item.pkgName).append("/").append(item.details).append(";");
        }
        return text.toString();
    }

    @Test
    public void listedPackageIsFoundByNameInEveryRangeAndReported() throws Exception {
        // Listed by package name with an MD5 and icon hash that match nothing, so any hit comes
        // from the name alone.
        library("com.cheat.one", "0", "Cheat One Pro", "1");
        for (ScanRange range : ScanRange.values()) {
            assertEquals(range.name(), "Cheat One Pro/com.cheat.one/Cheat One Pro;", names(scan(range, ScanType.ALL)));
            // Each range's scan must send its own report, since each poll takes one.
            String report = reports.poll(10, TimeUnit.SECONDS);
            assertTrue(report, report.contains("\"pkgName\":\"com.cheat.one\"") && report.contains("\"ChannelId\""));
        }
    }

    @Test
    public void listedApkMd5IsFoundBySignatureScanOnly() throws Exception {
        // Listed under another package and matched only by the cheat APK's file MD5; the item
        // shows the installed label, with the library's name as details.
        library("com.elsewhere", MD5.getFileMD5(cheatApk), "Cheat Engine", "1");
        assertEquals("Cheat One/com.cheat.one/Cheat Engine;", names(scan(ScanRange.ALL, ScanType.VSCAN)));
        assertEquals("", names(scan(ScanRange.ALL, ScanType.SIMSCAN)));
    }

    @Test
    public void appWithASimilarIconIsFoundBySimilarityScanOnly() throws Exception {
        // The library holds the plain disc's hash, while the app installed next uses the dotted
        // disc.
        library("com.elsewhere", "0", "Listed", phashOf(icon(1, false)));
        install("com.look.alike", "Look Alike", icon(1, true), false);
        assertEquals("", names(scan(ScanRange.ALL, ScanType.VSCAN)));
        assertEquals("Look Alike/com.look.alike/Look Alike;", names(scan(ScanRange.ALL, ScanType.SIMSCAN)));
    }

    @Test
    public void cleanAppsGiveNothingAndReportNothing() throws Exception {
        assertEquals("", names(scan(ScanRange.ALL, ScanType.ALL)));
        assertNull(reports.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void thirdRangeWhitelistsCleanAppsAndSkipsThemNextTime() throws Exception {
        File lookAlike = install("com.look.alike", "Look Alike", 1);
        // With no library nothing is found, yet the THIRD scan still writes the white file.
        assertEquals("", names(scan(ScanRange.THIRD, ScanType.SIMSCAN)));
        assertTrue(new File(context.getFilesDir(), "white").exists());
        library("com.elsewhere", "0", "Listed", phashOf(icon(1, false)));
        // The disc app now matches the library, but the THIRD scan still skips it after
        // whitelisting it on the first run.
        assertEquals("", names(scan(ScanRange.THIRD, ScanType.SIMSCAN)));
        // The ALL range ignores the whitelist and finds it.
        assertEquals("Look Alike/com.look.alike/Look Alike;", names(scan(ScanRange.ALL, ScanType.SIMSCAN)));
        // Scanning leaves the APK file in place.
        assertTrue(lookAlike.exists());
    }

    @Test
    public void unreadableLibraryAndWhitelistAreDroppedAndScansGoOn() throws Exception {
        // Neither file parses, the first as JSON and the second as Base64.
        Files.write(new File(context.getFilesDir(), "pk2svd").toPath(), "not json".getBytes());
        Files.write(new File(context.getFilesDir(), "white").toPath(), "not base64".getBytes());
        assertEquals("", names(scan(ScanRange.THIRD, ScanType.ALL)));
        library("com.cheat.one", "0", "Cheat One Pro", "1");
        // Neither the bad files nor the first scan stop com.cheat.one from being found once a
        // valid library names it.
        assertEquals("Cheat One Pro/com.cheat.one/Cheat One Pro;", names(scan(ScanRange.THIRD, ScanType.ALL)));
    }

    @Test
    public void thirdRunningRangeLeavesRunningSystemAppsOut() throws Exception {
        library("com.system.tool", "0", "System Tool", "1");
        PackageInfo info = new PackageInfo();
        info.packageName = "com.system.tool";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.system.tool";
        // Reuses the cheat APK as this app's file so it has a real APK on disk.
        info.applicationInfo.sourceDir = cheatApk.getPath();
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(context.getPackageManager()).installPackage(info);
        running.add(new RunningAppProcessInfo("com.system.tool", 10500, new String[] {"com.system.tool"}));
        updateRunning();
        // Listed by name and running, yet FLAG_SYSTEM keeps it out of THIRDRUNNING.
        assertEquals("", names(scan(ScanRange.THIRDRUNNING, ScanType.ALL)));
    }

    @Test
    public void oneOrFewerInstalledAppsGiveUnknown() throws Exception {
        shadowOf(context.getPackageManager()).deletePackage("com.cheat.one");
        shadowOf(context.getPackageManager()).deletePackage("com.clean.app");
        // With only the test app's own package left, the scan returns one placeholder item instead
        // of an empty list.
        assertEquals("Unknown/Unknown/The App permissions are disabled by 3rd-party application!;",
                names(scan(ScanRange.ALL, ScanType.ALL)));
    }

    @Test
    public void handleAppsEndsTheProcessOnceAHitIsReported() throws Exception {
        library("com.cheat.one", "0", "Cheat One Pro", "1");
        BlockingQueue<Integer> exits = new LinkedBlockingQueue<Integer>();
        // The manager allows everything but records the exit status and throws, so the exit is
        // seen without ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit");
            }
        });
        try {
            AcUtil.handleApps(context, ScanRange.ALL, ScanType.ALL, items -> { });
            assertEquals(Integer.valueOf(0), exits.poll(20, TimeUnit.SECONDS));
            // The hit's report is expected within a second of the exit.
            assertTrue(reports.poll(1, TimeUnit.SECONDS).contains("com.cheat.one"));
        } finally {
            // Always removed, so that later tests do not run with exits blocked.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void updateReplacesTheLibraryForTheNextScan() throws Exception {
        library("com.elsewhere", "0", "Listed", phashOf(icon(1, false)));
        install("com.look.alike", "Look Alike", icon(1, true), true);
        assertEquals("Look Alike/com.look.alike/Look Alike;", names(scan(ScanRange.ALL, ScanType.ALL)));
        served = "{\"com.cheat.one\":[{\"apk_md5\":\"0\",\"apk_name\":\"Updated Cheat\","
                + "\"simhash_res_new\":\"[0, 0]\",\"simhash_icon\":\"1\"}]}";
        List<String> results = new ArrayList<String>();
        // results is checked right after, so the callback has run before updateInthread returns;
        // status 1 and version 2 come from /anticheat/update.
        AcUtil.updateInthread(context, (status, version) -> results.add(status + " " + version));
        assertEquals(Arrays.asList("1 2"), results);
        // The downloaded body replaces pk2svd byte for byte.
        assertEquals(served, new String(Files.readAllBytes(new File(context.getFilesDir(), "pk2svd").toPath())));
        // Only the new library counts now: the updated name is found and the look-alike is not.
        assertEquals("Updated Cheat/com.cheat.one/Updated Cheat;", names(scan(ScanRange.ALL, ScanType.ALL)));

        server.stop(0);
        AcUtil.updateInthread(context, (status, version) -> results.add(status + " " + version));
        // With the server down the status is -1, while the version stays 2.
        assertEquals(Arrays.asList("1 2", "-1 2"), results);
    }

    @Test
    public void processMonitorReportsANewCheatAndAgainWhileItRuns() throws Exception {
        library("com.cheat.one", "0", "Cheat One Pro", "1");
        // The cheat starts out not running, so the monitor sees it appear.
        running.removeIf(process -> process.processName.equals("com.cheat.one"));
        updateRunning();
        BlockingQueue<String> found = new LinkedBlockingQueue<String>();
        AcUtil.startProcessListener(context, item -> found.add(item.pkgName));
        // startProcessListener only requests the service; the test builds it from that intent and
        // drives it by hand.
        Intent started = shadowOf(context).getNextStartedService();
        ServiceController<ProcessMonitorService> service =
                Robolectric.buildService(ProcessMonitorService.class, started).create();
        running.add(new RunningAppProcessInfo("com.cheat.one", 10099, new String[] {"com.cheat.one"}));
        updateRunning();
        service.startCommand(0, 1);
        assertEquals("com.cheat.one", found.poll(10, TimeUnit.SECONDS));
        assertTrue(reports.poll(5, TimeUnit.SECONDS).contains("com.cheat.one"));
        // A second hit for the same still-running app within 20 s shows that the monitor rechecks
        // while the app runs.
        assertEquals("com.cheat.one", found.poll(20, TimeUnit.SECONDS));

        AcUtil.stopProcessListener(context);
        assertEquals(ProcessMonitorService.class.getName(),
                shadowOf(context).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // 17 s with no hit after destroy shows that the rechecks have stopped.
        assertNull(found.poll(17, TimeUnit.SECONDS));
    }

    @Test
    public void processMonitorChecksAppsRunningAtItsStartOnceHoweverOftenStarted() throws Exception {
        library("com.cheat.one", "0", "Cheat One Pro", "1");
        BlockingQueue<String> found = new LinkedBlockingQueue<String>();
        AcUtil.startProcessListener(context, item -> found.add(item.pkgName));
        ServiceController<ProcessMonitorService> service = Robolectric.buildService(ProcessMonitorService.class,
                shadowOf(context).getNextStartedService()).create().startCommand(0, 1).startCommand(0, 2);
        assertEquals("com.cheat.one", found.poll(10, TimeUnit.SECONDS));
        // The second startCommand on the same service adds no further check within 5 s.
        assertNull(found.poll(5, TimeUnit.SECONDS));
        AcUtil.stopProcessListener(context);
        service.destroy();
    }

    @Test
    public void installMonitorReportsAListedPackageUntilStopped() throws Exception {
        library("com.cheat.one", "0", "Cheat One Pro", "1");
        List<String> found = new ArrayList<String>();
        AcUtil.startInstallMonitor(context, item -> found.add(item.apkName));
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.cheat.one"));
        context.sendBroadcast(added);
        // Idling the main looper delivers the broadcast to the monitor's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Cheat One Pro"), found);
        AcUtil.stopInstallMonitor(context);
        context.sendBroadcast(added);
        shadowOf(Looper.getMainLooper()).idle();
        // After stopInstallMonitor, the same broadcast adds nothing.
        assertEquals(1, found.size());
    }

    @Test
    public void httpCommPostsWithItsFieldsAndGetsOnlyOn200() throws Exception {
        // The name report is sent to /anticheat/report, so the posted body lands in reports.
        JSONObject answer = HttpComm.postJsonWithContainer(context, "report", new JSONObject(), 1000);
        assertNotNull(answer);
        JSONObject sent = new JSONObject(reports.poll(5, TimeUnit.SECONDS));
        // The post adds fixed Platform, ApiVersion and ChannelId fields to the empty object.
        assertEquals("Android 0.2 asobimo", sent.getString("Platform") + " " + sent.getString("ApiVersion")
                + " " + sent.getString("ChannelId"));
        // A 500 answer gives null rather than a body.
        assertNull(HttpComm.postJsonWithContainer(context, "broken", new JSONObject(), 1000));

        InputStream in = HttpComm.get(base + "/library");
        assertEquals("{}", new String(in.readAllBytes()));
        // HttpServer answers 404 for a path with no context, and get then returns null.
        assertNull(HttpComm.get(base + "/missing"));
    }
}
