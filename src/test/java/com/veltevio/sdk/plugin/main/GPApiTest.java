/*
 * Drives the channel SDK's plugin manager the way a game would. Before each test the manager
 * singleton is cleared and the application and file paths are set; initSdk then starts the SDK
 * through GPApi and polls until the plugin reaches its init-finish state. The tests check how the
 * plugin packed in the assets is chosen, copied and unpacked, and how calls made before any dex
 * entry is ready are held and then forwarded once entries are added. They also check how plugin
 * activity intents go to the placeholder PluginActivity, and that the second loader,
 * PluginManager, picks and unpacks the same plugin.
 */
package com.veltevio.sdk.plugin.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.tencent.bugly.crashreport.CrashReport;
import com.veltevio.sdk.access.GPSDKGamePayment;
import com.veltevio.sdk.access.GPSDKPlayerInfo;
import com.veltevio.sdk.channel.StandInEntry;
import com.veltevio.sdk.plugin.config.FilePath;
import com.veltevio.sdk.plugin.inter.share.IEntry;
import com.veltevio.sdk.plugin.main.dynamic.ActivityOverrider;
import com.veltevio.sdk.plugin.main.dynamic.PluginContextWrapper;
import com.veltevio.sdk.plugin.main.utils.EntryTagToIEntry;
import com.veltevio.sdk.plugin.model.GPSDKDexInfo;
import com.veltevio.sdk.plugin.model.GPSDKInterfaceInfo;
import com.veltevio.sdk.plugin.model.GPSDKPluginInfo;
import com.veltevio.sdk.plugin.util.ApplicationUtils;
import com.veltevio.sdk.plugin.util.FileUtils;
import com.veltevio.sdk.plugin.util.ReflectionUtils;
import com.veltevio.sdk.plugin.util.SPCenter;
import com.veltevio.sdk.view.PluginActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The GP channel SDK from a game's calls, with the stand-in channel plugin in the assets.
 * Robolectric runs no dex code, so each plugin dex fails to load here.
 */
@RunWith(RobolectricTestRunner.class)
public class GPApiTest {
    /**
     * Callbacks can arrive on other threads, so results go into a thread-safe queue that the test
     * polls with timeouts.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
    private Application app;

    @Before
    public void newProcess() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the static singleton gives each test a new manager. Without this, state from an
        // earlier test's init would carry over.
        ReflectionHelpers.setStaticField(GPSDKPluginManager.class, "mSingleton", null);
        ApplicationUtils.setYourApplication(app);
        FilePath.init(app);
    }

    /** The game's init, as GPApi takes it; waits until the plugin has been loaded. */
    private GPSDKPluginManager initSdk() throws Exception {
        new GPApi().initSdk(app, "app-id", "app-key", code -> results.add("init " + code));
        GPSDKPluginManager manager = GPSDKPluginManager.getInstance();
        // Polls for up to about ten seconds (500 rounds of 20 ms). Idling the looper afterwards
        // runs the posted steps, such as the toasts.
        for (int i = 0; i < 500 && manager.getGPSDKPlugin().getState() != GPSDKPlugin.PLUGIN_STATE_INIT_FINISH; i++) {
            Thread.sleep(20);
        }
        assertEquals(GPSDKPlugin.PLUGIN_STATE_INIT_FINISH, manager.getGPSDKPlugin().getState());
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    private static String assetsPlugin() {
        // The install path of the 1.0.0 plugin from the assets.
        return GPSDKPluginInfo.genPluginPath("1.0.0");
    }

    @Test
    public void initSdkInstallsAndUnpacksTheAssetsPlugin() throws Exception {
        // A leftover file in the plugin root, which init must delete.
        File stale = new File(FilePath.GUOPAN_SDK_PLUGIN_ROOT, "stale.apk");
        stale.createNewFile();
        // The stored version 0.9.0 is older than the 1.0.0 in the assets.
        SPCenter.putString("PLUGIN_INFO_CUR_VERSION", "0.9.0");
        GPSDKPluginManager manager = initSdk();

        assertFalse(stale.exists());
        assertEquals("1.0.0", SPCenter.getString("PLUGIN_INFO_CUR_VERSION"));
        assertEquals(assetsPlugin(), SPCenter.getString("PLUGIN_INFO_CUR_PATH"));
        assertTrue(new File(assetsPlugin()).exists());
        List<String> dexes = new ArrayList<String>();
        for (GPSDKDexInfo dex : manager.getGPSDKPlugin().getGPSDKPluginInfo().getDexInfos()) {
            dexes.add(dex.getDexName());
            File unpacked = new File(FilePath.GUOPAN_SDK_PLUGIN_DEX, dex.getDexName());
            assertTrue(unpacked.exists());
            // Each unpacked dex loses the owner's write permission.
            assertFalse(Files.getPosixFilePermissions(unpacked.toPath()).contains(PosixFilePermission.OWNER_WRITE));
        }
        assertEquals(Arrays.asList("gp_sdk_user.dex", "gp_sdk_pay.dex"), dexes);
        // The first two toasts name the dex that failed to load, and a third follows, because no
        // dex loads under Robolectric.
        assertTrue(ShadowToast.showedToast("Dex:gp_sdk_user.dex初始化失败，功能使用可能不正常"));
        assertTrue(ShadowToast.showedToast("Dex:gp_sdk_pay.dex初始化失败，功能使用可能不正常"));
        assertTrue(ShadowToast.showedToast("加载失败，SDK无法正常启动"));
    }

    @Test
    public void noStoredPluginPassesTheSignatureCheckSoTheAssetsCopyIsUsed() throws Exception {
        File copy = new File(FilePath.GUOPAN_SDK_PLUGIN_ROOT, "copy.apk");
        // Copies the assets plugin to another file, so that the stored record points at a version
        // 2.0.0 with the same bytes.
        ApplicationUtils.getApplication().getAssets().open("gp_sdk_plugin.apk").transferTo(Files.newOutputStream(copy.toPath()));
        GPSDKPluginInfo stored = new GPSDKPluginInfo(copy.getPath());
        stored.setVersion("2.0.0");
        // The same record is saved as the new, current and last plugin, and a backup file is made
        // for 2.0.0.
        GPSDKPluginInfo.saveNewGPSDKPluginInfoFromSp(stored);
        GPSDKPluginInfo.saveCurGPSDKPluginInfoFromSp(stored);
        GPSDKPluginInfo.saveLastGPSDKPluginInfoFromSp(stored);
        File backup = new File(GPSDKPluginInfo.genPluginBackupPath("2.0.0"));
        backup.getParentFile().mkdirs();
        Files.copy(copy.toPath(), backup.toPath());

        // Even though its bytes equal the assets plugin, the stored 2.0.0 is passed over and the
        // assets copy, 1.0.0, is chosen. The copy, its backup and the last-path record are all
        // cleared.
        GPSDKPluginInfo chosen = new GPSDKPluginUpdate().getPluginInfo();
        assertEquals("1.0.0", chosen.getVersion());
        assertEquals(assetsPlugin(), chosen.getPath());
        assertFalse(copy.exists());
        assertFalse(backup.exists());
        assertEquals("", SPCenter.getString("PLUGIN_INFO_LAST_PATH"));

        GPSDKPluginInfo.saveCurGPSDKPluginInfoFromSp(stored);
        // With the current record restored, PluginSelector must reach the same version and path.
        GPSDKPluginInfo second = new PluginSelector().resolveCurrentPlugin();
        assertEquals(chosen.getVersion() + chosen.getPath(), second.getVersion() + second.getPath());
    }

    @Test
    public void callsWaitForTheirEntryAndAreForwardedWhenItIsReady() throws Exception {
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false); // no device id
        GPSDKPluginManager manager = initSdk();
        assertFalse(manager.isLogin());
        assertNull(manager.getLoginToken());
        assertNull(new PluginApiImpl().getAccountName());
        assertEquals("3.0.2 guopan", new GPApi().getVersion() + " " + new PluginApiImpl().getChannelName());
        new GPApi().uploadPlayerInfo(new GPSDKPlayerInfo(), result -> results.add("upload " + result.mResultCode));
        // While no entry is ready, the upload answers at once with result code 1.
        assertEquals("upload 1", results.poll());

        new GPApi().login(app, code -> results.add("login " + code));
        // A login with no entry ready opens the loading screen, which is marked by the
        // GP_SDK_LOADINGACTIVITY extra.
        Intent loading = shadowOf(app).getNextStartedActivity();
        assertTrue(loading.getBooleanExtra("GP_SDK_LOADINGACTIVITY", false));
        PluginActivity screen = Robolectric.buildActivity(PluginActivity.class, loading).setup().get();
        assertSame(screen, PluginActivity.mLoadingActivity);
        new PluginApiImpl().buy(new GPSDKGamePayment(), code -> results.add("buy " + code));
        // A second loading start finishes at once, and the first screen stays the registered one.
        PluginActivity second = Robolectric.buildActivity(PluginActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(second.isFinishing());
        assertSame(screen, PluginActivity.mLoadingActivity);
        // The held calls get no answer within 200 ms.
        assertNull(results.poll(200, TimeUnit.MILLISECONDS));

        // A dex with a hand-filled entry table stands in for a loaded one, and every tag maps to
        // the StandInEntry.
        Hashtable<String, IEntry> entries = new Hashtable<String, IEntry>();
        GPSDKDex dex = new GPSDKDex();
        ReflectionHelpers.setField(dex, "mEntrys", entries);
        GPSDKDexInfo info = new GPSDKDexInfo();
        info.setEntrys(new ArrayList<String>(Arrays.asList("INIT_ENTRY", "LOGIN_ENTRY", "BUY_ENTRY", "FLOAT_ENTRY")));
        EntryTagToIEntry.changeTagToEntry(entries, new StandInEntry(app), info);
        manager.getGPSDKPlugin().getGPSDKDexs().add(dex);
        GPSDKInterfaceInfo ready = new GPSDKInterfaceInfo();
        ready.setIsLoginReady(true);
        ready.setIsBuyReady(true);
        ready.setIsInitReady(true);
        // Marking init, login and buy as ready releases the held calls. Their callbacks can come
        // in any order, which is why the list is sorted.
        manager.addAllBlock(ready);

        List<String> forwarded = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            forwarded.add(results.poll(5, TimeUnit.SECONDS));
        }
        forwarded.sort(null);
        assertEquals(Arrays.asList("buy 1", "init 0", "login 1"), forwarded);
        // Waits up to about five seconds (250 rounds of 20 ms) for the crash reporter's app id and
        // for a version made of the SDK version 3.0.2 and the plugin version 1.0.0.
        for (int i = 0; !"YOUR_BUGLY_APP_ID 3.0.2_1.0.0".equals(CrashReport.getAppID() + " " + CrashReport.getAppVer()); i++) { assertTrue(i < 250); Thread.sleep(20); }
        // Once the entries are ready, the loading screen closes and its static reference is
        // cleared.
        assertTrue(screen.isFinishing());
        assertNull(PluginActivity.mLoadingActivity);
        assertEquals(1, manager.mExitBlock.size()); // nobody waits for exit
        manager.clearBlock(); // as when every dex has finished
        assertTrue(manager.mExitBlock.isEmpty());
    }

    @Test
    public void explicitIntentsOfThePluginStartThePlaceholderActivity() throws Exception {
        GPSDKPluginManager manager = initSdk();
        // After init, the application's base class loader is the manager's framework loader, read
        // here through the private mBase.mPackageInfo.mClassLoader chain.
        assertSame(manager.getFrameworkClassLoader(), ReflectionUtils.getFieldValue(app, "mBase.mPackageInfo.mClassLoader", true));
        PluginContextWrapper wrapper = manager.getGPSDKPlugin().getProxyPluginInfo().getPluginContextWrapper();
        // An explicit intent for a plugin class is redirected to PluginActivity, while an implicit
        // one passes through with no component.
        wrapper.startActivity(new Intent().setClassName(app, "com.channel.LoginActivity"));
        assertEquals(PluginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        wrapper.startActivity(new Intent("com.channel.SHOW"));
        Intent implicit = shadowOf(app).getNextStartedActivity();
        assertNull(implicit.getComponent());
        assertEquals("com.channel.SHOW", implicit.getAction());

        // The jar's classes.dex must refer to both PluginActivity and the target class. Reading it
        // as ISO-8859-1 maps each byte to one char, so the type descriptors can be searched as
        // text.
        File dex = ActivityOverrider.createProxyDex(manager.getGPSDKPlugin().getProxyPluginInfo(), "com.channel.LoginActivity", true);
        ZipFile jar = new ZipFile(dex);
        String classes = new String(jar.getInputStream(jar.getEntry("classes.dex")).readAllBytes(), "ISO-8859-1");
        jar.close();
        assertTrue(classes.contains("Lcom/veltevio/sdk/view/PluginActivity;") && classes.contains("Lcom/channel/LoginActivity;"));
        assertFalse(Files.getPosixFilePermissions(dex.toPath()).contains(PosixFilePermission.OWNER_WRITE));
        // A second call for the same class, even with null plugin info, returns the existing file
        // untouched: it has the same modification time after 20 ms.
        long made = dex.lastModified();
        Thread.sleep(20);
        assertEquals(made, ActivityOverrider.createProxyDex(null, "com.channel.LoginActivity", true).lastModified());
    }

    @Test
    public void secondStackLoadsThePluginAsTheFirstDoes() throws Exception {
        initSdk();
        // Deleting the unpacked dex folder makes the second loader unpack the dex files again.
        FileUtils.deleteFile(FilePath.GUOPAN_SDK_PLUGIN_DEX);
        PluginManager second = new PluginManager();
        second.load();
        assertEquals(3, second.getState());
        GPSDKPluginInfo chosen = ReflectionHelpers.getField(second, "pluginInfo");
        assertEquals("1.0.0 " + assetsPlugin(), chosen.getVersion() + " " + chosen.getPath());
        ZipFile plugin = new ZipFile(chosen.getPath());
        List<String> dexes = new ArrayList<String>();
        for (GPSDKDexInfo dex : chosen.getDexInfos()) {
            dexes.add(dex.getDexName());
            // Each unpacked dex must equal its entry in the plugin zip byte for byte.
            assertArrayEquals(plugin.getInputStream(plugin.getEntry(dex.getDexName())).readAllBytes(),
                    Files.readAllBytes(new File(FilePath.GUOPAN_SDK_PLUGIN_DEX, dex.getDexName()).toPath()));
        }
        plugin.close();
        assertEquals(Arrays.asList("gp_sdk_user.dex", "gp_sdk_pay.dex"), dexes);
        // No dex loads under Robolectric, so the loaded list stays empty.
        assertEquals(0, second.getDexList().size());
    }
}
