/*
 * Runs DownloadManager and UpdateDialog against a loopback HttpServer that serves a fixed 5 KB
 * body and a slow 400 KB body, and checks the numbered messages they post to a main-looper
 * Handler. The handler records each message code, snapshots the manager's total and downloaded KB
 * on code 5 and keeps the object of code 4. Tests poll with awaitMessage, which idles the main
 * looper so those messages are handled on the test thread. Before each test, serve builds the
 * pattern bytes, starts the server and creates the manager; after it, stop shuts the server down.
 */
package com.quicksdk.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** DownloadManager and UpdateDialog against files served on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * 5 * 1024 bytes, so the manager should report it as 5 KB total and 5 KB downloaded.
     */
    private final byte[] apk = new byte[5 * 1024];
    private final List<Integer> messages = new ArrayList<Integer>();
    private final List<String> sizes = new ArrayList<String>();
    /**
     * Object of the last code 4 message; the failure test looks for a connection error in its
     * string form.
     */
    private Object failure;
    private HttpServer server;
    private String base;
    private Activity activity;
    private DownloadManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(msg.what);
            if (msg.what == 5) {
                // Read when the message is handled, so the pair is the manager's state at that
                // moment, total first.
                sizes.add(manager.getTotalSizeKb() + "/" + manager.getDownloadedKb());
            }
            if (msg.what == 4) {
                failure = msg.obj;
            }
        }
    };

    @Before
    public void serve() throws Exception {
        for (int i = 0; i < apk.length; i++) {
            // A varying pattern, where i = 9 gives 279 and is stored as 23, lets a byte-for-byte
            // compare catch misplaced or missing data that an all-zero body would hide.
            apk[i] = (byte) (i * 31);
        }
        // Port 0 lets the system choose a free port; startServer records the real one in base.
        startServer(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new DownloadManager(activity, handler);
    }

    private void startServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.createContext("/slow.apk", exchange -> {
            // Sends 400 chunks of 1 KB with a 10 ms pause after each, at least four seconds in
            // all, which leaves time for a test to cancel mid-transfer.
            exchange.sendResponseHeaders(200, 400 * 1024);
            OutputStream out = exchange.getResponseBody();
            try {
                for (int i = 0; i < 400; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void awaitMessage(int what) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, before the assertion fails and lists the
        // codes seen so far.
        for (int i = 0; i < 1000 && !messages.contains(what); i++) {
            Thread.sleep(10);
            // Handler messages reach handleMessage only when the main looper is idled here,
            // because the test thread is the one that runs it.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("message " + what + " in " + messages, messages.contains(what));
    }

    private File[] saved() {
        return new File(manager.getSaveDir()).listFiles();
    }

    @Test
    public void downloadReportsStartProgressAndDone() throws Exception {
        manager.startDownload(base + "/app.apk", "update.apk");
        awaitMessage(5);
        assertEquals(2, (int) messages.get(0));
        assertEquals(3, (int) messages.get(1));
        assertEquals(5, (int) messages.get(messages.size() - 1));
        // Exactly one code 5 arrived, with 5120 bytes reported as 5 KB of 5 KB.
        assertEquals("[5/5]", sizes.toString());
        assertArrayEquals(apk, Files.readAllBytes(new File(manager.getSaveDir(), "update.apk").toPath()));
        // The save directory holds nothing besides the finished file.
        assertEquals(1, saved().length);
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        manager.startDownload(base + "/slow.apk", "update.apk");
        awaitMessage(3);
        manager.cancel();
        awaitMessage(6);
        // No completion code may follow a cancel, and the partial file must be gone.
        assertFalse(messages.contains(5));
        assertEquals(0, saved().length);
    }

    @Test
    public void serverGoneFailsWithItsErrorAndLeavesNoFileThenTheNextDownloadSucceeds() throws Exception {
        File update = new File(manager.getSaveDir(), "update.apk"); // getSaveDir makes the folder
        server.stop(0);
        manager.startDownload(base + "/app.apk", "update.apk");
        awaitMessage(4);
        // Matches both Connect and connect in the error text.
        assertTrue(String.valueOf(failure).contains("onnect"));
        assertFalse(update.exists());

        // Restarts on the old port so base, built earlier, still points at the server.
        startServer(server.getAddress().getPort());
        // The failed run can still have isDownloading set after code 4 is handled, so the second
        // start waits until the flag clears.
        while (manager.isDownloading) {
            Thread.sleep(10);
        }
        manager.startDownload(base + "/app.apk", "update.apk");
        awaitMessage(5);
        assertArrayEquals(apk, Files.readAllBytes(update.toPath()));
    }

    @Test
    public void dialogButtonsStopTheDownloadAndCloseTheDialog() throws Exception {
        // Each button is tried on a fresh dialog; clearing messages first makes awaitMessage wait
        // for this round's codes rather than the previous round's.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            messages.clear();
            new UpdateDialog(activity, handler).show(base + "/slow.apk", "update.apk");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            awaitMessage(3);
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            awaitMessage(6);
        }
    }
}
