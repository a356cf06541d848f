/*
 * Tests the game-library self-update from end to end. A local HTTP server on the loopback address,
 * port 18765, serves an XML description and a zip, and the game activity is started. Each test
 * then checks which bytes land in files/lib/armeabi/libFireJudge.so, what the shadowed SDK helper
 * recorded in its calls list, and which view stays on screen. install, describe and zip are set
 * first; runUpdate then shows the update view and polls until the update ends.
 */
package com.ralratia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ralratia.FireJudge.FireJudge;
import com.ralratia.FireJudge.ShadowSdkJniHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The game library self-update, from the update view's start, against the update server that
 * assets/localVersion.xml names on this machine. Two small shared libraries of the JDK stand for
 * the old and the new game library, so that loading them really happens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkJniHelper.class)
public class UpdateTest {
    /**
     * The two files must differ in content so that their MD5s tell them apart.
     */
    private static final String LIBS = System.getProperty("java.home") + "/lib/";
    private final File oldLib = new File(LIBS + "libprefs.so");
    private final File newLib = new File(LIBS + "libsyslookup.so");
    private HttpServer server;
    private String description;
    private byte[] zip;
    private FireJudge game;
    private File installed;

    @Before
    public void startServerAndGame() throws Exception {
        ShadowSdkJniHelper.reset();
        // The port must match the one in the URLs that describe writes. A backlog of 0 leaves the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18765), 0);
        // Each handler reads description or zip only when a request arrives, so a test can set
        // them after the server has started, as long as it does so before runUpdate.
        server.createContext("/fj_release_version/update.xml", exchange -> {
            byte[] body = description.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/lib.zip", exchange -> {
            exchange.sendResponseHeaders(200, zip.length);
            exchange.getResponseBody().write(zip);
            exchange.close();
        });
        server.start();
        game = Robolectric.buildActivity(FireJudge.class).setup().get();
        // This is the path that install fills before the update and that the tests compare
        // afterwards.
        installed = new File(game.getFilesDir(), "lib/armeabi/libFireJudge.so");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Packs one file into an in-memory zip under the given entry name. The tests pass the same
     * name that the description's fn attribute gives.
     */
    private static byte[] zipOf(String entry, File content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        out.putNextEntry(new ZipEntry(entry));
        out.write(Files.readAllBytes(content.toPath()));
        out.close();
        return bytes.toByteArray();
    }

    private void describe(File library) throws Exception {
        description = "<update><files><item fn=\"libFireJudge.so\" url=\"http://localhost:18765/lib.zip\""
                + " ver=\"1.0.0.1\" md5=\"" + MD5Util.getFileMD5String(library) + "\" len=\"1\"/></files></update>";
    }

    private void install(File library) throws Exception {
        installed.getParentFile().mkdirs();
        // Files.copy with no options throws if the target already exists, so each test installs at
        // most once.
        Files.copy(library.toPath(), installed.toPath());
    }

    private View content() {
        return ((android.view.ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Shows the update view, draws it as the screen does, and waits for the update's end. */
    private String runUpdate() throws Exception {
        // One second of looper time lets the shine step hand over to the update view before the
        // cast below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        UpdateView view = (UpdateView) content();
        view.draw(new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)));
        Field info = UpdateView.class.getDeclaredField("minfo");
        info.setAccessible(true);
        // Waits up to 500 rounds of 20 ms, about ten seconds. It stops early when the view is
        // replaced, as on success, or when any recorded call contains false, as on failure. Each
        // round idles the looper so that posted UI steps run.
        for (int i = 0; i < 500 && content() == view && !ShadowSdkJniHelper.calls.toString().contains("false"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // minfo is the view's private message text, which the failure tests compare with
        // TextManager strings.
        return (String) info.get(view);
    }

    @Test
    public void upToDateLibraryIsLoadedWithoutDownload() throws Exception {
        install(oldLib);
        describe(oldLib);
        zip = new byte[0];
        runUpdate();
        assertFalse(content() instanceof UpdateView);
        // When the MD5 matches, the update finishes with no download and the helper records no
        // call at all.
        assertTrue(ShadowSdkJniHelper.calls.isEmpty());
    }

    @Test
    public void newLibraryIsDownloadedUnzippedAndLoaded() throws Exception {
        install(oldLib);
        describe(newLib);
        zip = zipOf("libFireJudge.so", newLib);
        runUpdate();
        assertArrayEquals(Files.readAllBytes(newLib.toPath()), Files.readAllBytes(installed.toPath()));
        // The calls come in order: Updating with the local version, then Updated with 100 and
        // true.
        assertEquals(Arrays.asList("Updating 1.0.0.0", "Updated 1.0.0.0 100 true"), ShadowSdkJniHelper.calls);
        assertFalse(content() instanceof UpdateView);
    }

    @Test
    public void badDownloadShowsItsErrorAndLoadsNothing() throws Exception {
        install(oldLib);
        describe(newLib);
        zip = zipOf("libFireJudge.so", oldLib);
        String text = runUpdate();
        assertEquals(TextManager.getText("UPDATE_TEXT_DLSO_ERR"), text);
        // A downloaded library whose MD5 differs from the description ends with 30 and false in
        // the last call, and the update view stays on screen.
        assertEquals("Updated 1.0.0.0 30 false", ShadowSdkJniHelper.calls.get(ShadowSdkJniHelper.calls.size() - 1));
        assertTrue(content() instanceof UpdateView);
    }

    @Test
    public void noServerShowsTheCheckError() throws Exception {
        install(oldLib);
        // With the server stopped, the description request fails, so the recorded version is empty
        // and the step number is 20.
        server.stop(0);
        String text = runUpdate();
        assertEquals(TextManager.getText("UPDATE_TEXT_CKSO_ERR"), text);
        assertEquals(Arrays.asList("Updated  20 false"), ShadowSdkJniHelper.calls);
        assertTrue(content() instanceof UpdateView);
    }

    @Test
    public void aVersionWithALowerFirstPartIsNotHigher() {
        assertFalse(VersionManager.strToVer("1.9.9.9").is_high_to(VersionManager.strToVer("2.0.0.0")));
        assertTrue(VersionManager.strToVer("2.0.0.0").is_high_to(VersionManager.strToVer("1.9.9.9")));
    }

    @Test
    public void firstStartUnzipsTheLibraryFromTheApk() throws Exception {
        describe(oldLib); // the build packs oldLib into the host's APK
        // Nothing is installed here, so a result equal to oldLib shows that the library came from
        // the APK.
        runUpdate();
        assertArrayEquals(Files.readAllBytes(oldLib.toPath()), Files.readAllBytes(installed.toPath()));
        assertFalse(content() instanceof UpdateView);
    }
}
