/*
 * Forwards each public SDK call to an entry object, looked up by tag, from a plugin that is loaded
 * at run time. The first getInstance call builds the instance, and a background thread then wipes
 * the stored plugin files when the bundled asset version is newer, swaps the application's class
 * loader for a wrapper, and starts plugin loading. A call whose interface is not ready yet adds
 * one to its slot in mInvokeCounter and starts a thread that blocks on its own queue. addAllBlock
 * pushes each readiness snapshot into all seven queues, and clearBlock empties the queues that no
 * call waits on. Queries and lifecycle hooks never wait: until ready they return null or false, or
 * do nothing.
 */
package com.veltevio.sdk.plugin.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.veltevio.sdk.access.GPSDKGamePayment;
import com.veltevio.sdk.access.GPSDKPlayerInfo;
import com.veltevio.sdk.access.GPUploadPlayerInfoResult;
import com.veltevio.sdk.access.IGPApi;
import com.veltevio.sdk.access.IGPExitObsv;
import com.veltevio.sdk.access.IGPPayObsv;
import com.veltevio.sdk.access.IGPSDKInitObsv;
import com.veltevio.sdk.access.IGPUploadPlayerInfoObsv;
import com.veltevio.sdk.access.IGPUserObsv;
import com.veltevio.sdk.plugin.config.FilePath;
import com.veltevio.sdk.plugin.inter.share.IBuyEntry;
import com.veltevio.sdk.plugin.inter.share.IExitEntry;
import com.veltevio.sdk.plugin.inter.share.IFloatEntry;
import com.veltevio.sdk.plugin.inter.share.IGetAccountNameEntry;
import com.veltevio.sdk.plugin.inter.share.IGetLoginTokenEntry;
import com.veltevio.sdk.plugin.inter.share.IGetLoginUinEntry;
import com.veltevio.sdk.plugin.inter.share.IInitEntry;
import com.veltevio.sdk.plugin.inter.share.IIsLoginEntry;
import com.veltevio.sdk.plugin.inter.share.ILoginEntry;
import com.veltevio.sdk.plugin.inter.share.ILogoutEntry;
import com.veltevio.sdk.plugin.inter.share.ISetLogOpenEntry;
import com.veltevio.sdk.plugin.main.dynamic.FrameworkBaseDexClassLoader;
import com.veltevio.sdk.plugin.main.dynamic.FrameworkClassLoader;
import com.veltevio.sdk.plugin.main.dynamic.IFrameworkClassLoader;
import com.veltevio.sdk.plugin.main.dynamic.PluginActivityLifeCycleCallback;
import com.veltevio.sdk.plugin.main.utils.EntryTagToIEntry;
import com.veltevio.sdk.plugin.model.GPSDKInterfaceInfo;
import com.veltevio.sdk.plugin.model.GPSDKPluginInfo;
import com.veltevio.sdk.plugin.util.ApplicationUtils;
import com.veltevio.sdk.plugin.util.FileUtils;
import com.veltevio.sdk.plugin.util.LogTool;
import com.veltevio.sdk.plugin.util.ReflectionUtils;
import com.veltevio.sdk.plugin.util.SPCenter;
import com.veltevio.sdk.plugin.util.StringUtils;
import com.veltevio.sdk.view.PluginActivity;
import com.tencent.bugly.crashreport.CrashReport;

import dalvik.system.BaseDexClassLoader;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * IGPApi 的实现：插件未就绪时，调用会在后台线程中等待插件就绪后再转发。
 */
public class GPSDKPluginManager implements IGPApi {
    private static final String TAG = "GPSDK_PLUGIN_GPSDKPluginManager";

    /**
     * Created lazily by getInstance, and creating it starts plugin loading, so the first
     * getInstance call is what triggers loading.
     */
    private static GPSDKPluginManager mSingleton = null;

    /**
     * Assigned on the constructing thread before the load thread starts, so every readiness check
     * in this class can run right after getInstance returns, even while loading is still going on.
     */
    private GPSDKPlugin mGPSDKPlugin;
    /**
     * Passed to the init entry and set by configure. A queued initSdk reads this field when it
     * forwards, not when it is called, so a configure call made before readiness still applies to
     * it.
     */
    private int mSDKConfig = 0;// 渠道SDK的配置信息

    /**
     * Each waiting thread takes only from the queue of its own kind. addAllBlock adds the same
     * snapshot to all seven, so one readiness update can wake one waiter per kind.
     * LinkedBlockingQueue is unbounded here, so add never fails for lack of space.
     */
    BlockingQueue<GPSDKInterfaceInfo> mLogOpenBlock = new LinkedBlockingQueue<GPSDKInterfaceInfo>();
    BlockingQueue<GPSDKInterfaceInfo> mInitBlock = new LinkedBlockingQueue<GPSDKInterfaceInfo>();
    BlockingQueue<GPSDKInterfaceInfo> mLoginBlock = new LinkedBlockingQueue<GPSDKInterfaceInfo>();
    BlockingQueue<GPSDKInterfaceInfo> mReLoginBlock = new LinkedBlockingQueue<GPSDKInterfaceInfo>();
    BlockingQueue<GPSDKInterfaceInfo> mBuyBlock = new LinkedBlockingQueue<GPSDKInterfaceInfo>();
    BlockingQueue<GPSDKInterfaceInfo> mExitBlock = new LinkedBlockingQueue<GPSDKInterfaceInfo>();
    BlockingQueue<GPSDKInterfaceInfo> mFloatBlock = new LinkedBlockingQueue<GPSDKInterfaceInfo>();


    /*
     * mInvokeCounter 中各接口待执行调用计数的下标
     */
    private static final int START_FLOAT_VIEW = 0;
    private static final int BUY = 1;
    private static final int EXIT = 2;
    private static final int GET_ACCOUNT_NAME = 3;
    private static final int GET_LOGIN_UIN = 4;
    private static final int GET_LOGIN_TOKEN = 5;
    private static final int GET_VERSION = 6;
    private static final int INIT = 7;
    private static final int IS_LOGIN = 8;
    private static final int LOGIN = 9;
    private static final int LOGOUT = 10;
    private static final int SET_LOG_OPEN = 11;
    private static final int RELOGIN = 12;

    /**
     * Holds 13 slots, one for each index constant 0 to 12. A caller adds one before it starts its
     * waiter thread, and the waiter subtracts one when it forwards. clearBlock reads these counts
     * to decide which queues keep their snapshots.
     */
    private int[] mInvokeCounter = {
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0};

    private PluginActivityLifeCycleCallback mPluginActivityLifeCycleCallback;

    /**
     * Set on the load thread by injectFrameworkClassLoader. It stays null if reading LoadedApk
     * throws before it is assigned.
     */
    private ClassLoader mFrameworkClassLoader;

    public GPSDKPlugin getGPSDKPlugin() {
        return mGPSDKPlugin;
    }

    /**
     * Private, so it is reached only through getInstance, and every construction starts one load
     * thread.
     */
    private GPSDKPluginManager() {
        init();
    }

    private void init() {
        // FilePath is set up from the Application here, before the thread below deletes files
        // under its paths.
        FilePath.init(ApplicationUtils.getApplication());
        mGPSDKPlugin = new GPSDKPlugin();
        // 加载插件
        new Thread() {
            @SuppressLint("LongLogTag")
            @Override
            public void run() {
                String assetsVersion = GPSDKPluginInfo.getAssetsPluginVersion();
                Log.i(TAG, SPCenter.getString("PLUGIN_INFO_CUR_VERSION") + ", " + assetsVersion);

                // A missing stored version counts as "0.0.0". When compareVersion(stored, assets)
                // is negative, for example stored "0.0.0" against any higher assets version, both
                // the backup and the root plugin directories are deleted, so plugin files from an
                // older install are not reused.
                if (StringUtils.compareVersion(SPCenter.getString("PLUGIN_INFO_CUR_VERSION", "0.0.0"),
                        assetsVersion) < 0) {
                    Log.i(TAG, "覆盖升级！");
                    FileUtils.deleteFile(FilePath.GUOPAN_SDK_PLUGIN_BACKUP);
                    FileUtils.deleteFile(FilePath.GUOPAN_SDK_PLUGIN_ROOT);
                }

                // Runs before initPlugin, so the wrapper loader is already installed in LoadedApk
                // when plugin loading begins.
                injectFrameworkClassLoader();

                // Plugin loading runs on this background thread, so getInstance returns before any
                // interface is ready.
                GPSDKPluginManager.this.mGPSDKPlugin.initPlugin();
            }
        }
                .start();
    }

    /**
     * Reads the LoadedApk through the Application's mBase.mPackageInfo and replaces its
     * mClassLoader with a wrapper around the current loader.
     */
    private void injectFrameworkClassLoader() {
        try {
            LogTool.i(TAG, "inject Framework Class loader");
            // 取得 Application 的 LoadedApk（mBase.mPackageInfo）
            Object loadedApk = ReflectionUtils.getFieldValue(ApplicationUtils.getApplication(), "mBase.mPackageInfo", true);
            // 按当前 ClassLoader 的类型选择包装类，再替换 LoadedApk 的 mClassLoader
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                    && ApplicationUtils.getApplication().getClassLoader() instanceof BaseDexClassLoader) {
                // The current BaseDexClassLoader becomes the wrapper's parent, with an empty dex
                // path, a null optimized directory and an empty library path.
                mFrameworkClassLoader = new FrameworkBaseDexClassLoader("", null, "", (BaseDexClassLoader) ApplicationUtils.getApplication().getClassLoader());
            } else {
                mFrameworkClassLoader = new FrameworkClassLoader(ApplicationUtils.getApplication().getClassLoader());
            }
            // If this step throws, the wrapper has been built but is not installed. If the read
            // above throws instead, mFrameworkClassLoader stays null.
            ReflectionUtils.setFieldValue(loadedApk, "mClassLoader", mFrameworkClassLoader, true);

        } catch (Exception e) {
            // The failure is only logged, and initPlugin on the load thread still runs with the
            // original loader.
            LogTool.i(TAG, e.getMessage() + ", " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 获得GPSDKPluginManager对象的唯一方法
     */
    public static synchronized GPSDKPluginManager getInstance() {
        // The method is synchronized, so first calls made at the same time from different threads
        // still build one instance.
        if (mSingleton == null) {
            mSingleton = new GPSDKPluginManager();
        }
        return mSingleton;
    }

    //********************* IGPApi ***********************

    @Override
    public String getVersion() {
        if (mGPSDKPlugin.getGPSDKInterInfo().isGetVersionReady()) {
        }
        // Returns a fixed string whatever the readiness, and the same value becomes the prefix of
        // the Bugly app version in initSdk.
        return "3.0.2";
    }

    @Override
    public void setLogOpen(final boolean isOn) {
        // 打开日志文件输出
        LogTool.setLogFileOn(isOn);
        // Writing logs to a file follows isOn, but encoding of that file output is turned on at
        // every call.
        LogTool.setLogFileEncodeOn(true);

        if (mGPSDKPlugin.getGPSDKInterInfo().isSetLogOpenReady()) {
            // 设置开关
            ((ISetLogOpenEntry) EntryTagToIEntry.getEntryByTag("SET_LOG_OPEN_ENTRY")).setLogOpen(isOn);
        } else {
            // The slot is raised before the thread starts, so the waiter's check below already
            // counts this call.
            mInvokeCounter[SET_LOG_OPEN]++;
            new Thread() {
                public void run() {
                    super.run();

                    while (true) {
                        LogTool.i(TAG, "set log while");
                        GPSDKInterfaceInfo info = null;
                        try {
                            LogTool.i(TAG, "set log take");
                            // Blocks until addAllBlock posts a snapshot to this queue.
                            info = mLogOpenBlock.take();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A snapshot that does not mark this kind ready is used up and the loop
                        // waits again. Because take gives each snapshot to just one thread, two
                        // queued calls need two ready snapshots. For example, with a count of 2
                        // the first ready snapshot serves one call and lowers the count to 1, and
                        // the other call waits for the next snapshot.
                        if (mInvokeCounter[SET_LOG_OPEN] > 0 && info.isSetLogOpenReady()) {
                            LogTool.i(TAG, "set log ready");
                            mInvokeCounter[SET_LOG_OPEN]--;
                            // 设置开关
                            ((ISetLogOpenEntry) EntryTagToIEntry.getEntryByTag("SET_LOG_OPEN_ENTRY")).setLogOpen(isOn);
                            break;
                        }
                    }
                }
            }.start();
        }
    }

    @Override
    public void initSdk(final Context context, final String appID, final String appKey, final IGPSDKInitObsv obsv) {
        // The Bugly setup further down runs only on the queued path, not when init is forwarded
        // here at once.
        if (mGPSDKPlugin.getGPSDKInterInfo().isInitReady()) {
            ((IInitEntry) EntryTagToIEntry.getEntryByTag("INIT_ENTRY")).
                    initSdk(context, appID, appKey, obsv, true, mSDKConfig);
        } else {
            // The count is raised before the waiter starts, the same scheme as setLogOpen.
            mInvokeCounter[INIT]++;
            new Thread() {
                public void run() {
                    super.run();

                    while (true) {
                        LogTool.i(TAG, "init while");
                        GPSDKInterfaceInfo info = null;
                        try {
                            LogTool.i(TAG, "wait block");
                            info = mInitBlock.take();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A snapshot without init readiness is dropped and the thread blocks
                        // again.
                        if (mInvokeCounter[INIT] > 0 && info.isInitReady()) {
                            LogTool.i(TAG, "isInitReady");
                            mInvokeCounter[INIT]--;
                            ((IInitEntry) EntryTagToIEntry.getEntryByTag("INIT_ENTRY")).
                                    initSdk(context, appID, appKey, obsv, true, mSDKConfig);

                            //初始化Bugly
                            try {
                                // The Bugly switch comes from the manifest meta-data. If the app
                                // has no meta-data, metaData is null and the resulting exception
                                // is caught by the outer catch, so Bugly is skipped.
                                ApplicationInfo appInfo = context.getPackageManager().
                                        getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                                String buglyOnOrOff = appInfo.metaData.getString("GP_SDK_BUGLY_SWITCH");
                                // Only the exact, case-sensitive value "OFF" turns Bugly off. A
                                // missing or empty value turns it on, and so does "off".
                                boolean buglyOn = TextUtils.isEmpty(buglyOnOrOff) || !buglyOnOrOff.equals("OFF");

                                if (!buglyOn) {
                                    // Leaving the loop here is enough, because the init entry has
                                    // already been called.
                                    break;
                                }
                                try {
                                    // Checks at run time that the Bugly class is present. If it is
                                    // not, the exception is caught by the Throwable handler below,
                                    // so init still completes.
                                    Class<?> crashReportClz = Class.forName("com.tencent.bugly.crashreport.CrashReport");
                                    if (crashReportClz != null) {
                                        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
                                        // The version label joins the fixed SDK version and the
                                        // stored plugin version. For example, "3.0.2" and "1.4.0"
                                        // give "3.0.2_1.4.0", or "3.0.2_0.0.0" when no plugin
                                        // version is stored.
                                        strategy.setAppVersion(getVersion() + "_" + SPCenter.getString("PLUGIN_INFO_CUR_VERSION", "0.0.0"));
                                        // The channel id comes from the stored
                                        // "GPUSER"/"GP_CHANNEL_ID" value through SPCenter.
                                        strategy.setAppChannel(SPCenter.getStringBySp("GPUSER", "GP_CHANNEL_ID"));

                                        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                                        String imei = null;
                                        try {
                                            // getDeviceId throws SecurityException when the app
                                            // lacks the needed permission, and in that case imei
                                            // stays null.
                                            imei = tm.getDeviceId();
                                        } catch (SecurityException e) {
                                            e.printStackTrace();
                                        }
                                        // A fixed placeholder user id is used when the device id
                                        // is null or empty, or not given to this app.
                                        if (imei == null || imei.length() == 0) {
                                            imei = "Imei-GPSDK";
                                        }

                                        // Bugly is initialised first, and only then is the user id
                                        // set on it.
                                        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy);
                                        CrashReport.setUserId(imei);

                                    }
                                } catch (Throwable e) {
                                    // Throwable is caught so that linkage errors from a missing
                                    // Bugly library cannot end the waiter thread with an uncaught
                                    // error.
                                    e.printStackTrace();
                                }
                                break;
                            } catch (Exception e) {
                                // This catches the failures of the meta-data lookup, such as a
                                // missing package or null metaData, and ends the wait anyway
                                // because init has already been forwarded.
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                }
            }.start();
        }

        // Runs on both paths, even while init is still queued. startFloat queues its own waiter
        // when the float interface is not ready.
        startFloat();
    }

    @Override
    public void login(final Context context, final IGPUserObsv obsv) {
        if (mGPSDKPlugin.getGPSDKInterInfo().isLoginReady()) {
            ((ILoginEntry) EntryTagToIEntry.getEntryByTag("LOGIN_ENTRY")).login(context, obsv);
        } else {

            // A loading screen covers the wait. The waiter hides it just before it forwards the
            // login.
            showLoading();
            mInvokeCounter[LOGIN]++;
            new Thread() {
                public void run() {
                    super.run();

                    while (true) {
                        LogTool.i(TAG, "login while");
                        GPSDKInterfaceInfo info = null;
                        try {
                            LogTool.i(TAG, "wait block");
                            info = mLoginBlock.take();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Needs a pending login count and login readiness in the same snapshot.
                        if (mInvokeCounter[LOGIN] > 0 && info.isLoginReady()) {
                            LogTool.i(TAG, "isLoginReady");
                            hideLoading();
                            mInvokeCounter[LOGIN]--;

                            ((ILoginEntry) EntryTagToIEntry.getEntryByTag("LOGIN_ENTRY")).login(context, obsv);
                            break;
                        }
                    }
                }
            }.start();
        }
    }

    @Override
    public void login(Activity context, final IGPUserObsv obsv) {
        // The cast picks the Context overload, so this delegates rather than calling itself again.
        login((Context) context, obsv);
    }

    @Override
    public void reLogin(final Context context, final IGPUserObsv obsv) {
        // Uses the login readiness flag and the login entry, but keeps its own counter slot and
        // its own queue, so a reLogin waiter never takes a snapshot meant for a login waiter.
        if (mGPSDKPlugin.getGPSDKInterInfo().isLoginReady()) {
            ((ILoginEntry) EntryTagToIEntry.getEntryByTag("LOGIN_ENTRY")).reLogin(context, obsv);
        } else {
            showLoading();


            mInvokeCounter[RELOGIN]++;
            new Thread() {
                public void run() {
                    super.run();

                    while (true) {
                        LogTool.i(TAG, "relogin while");
                        GPSDKInterfaceInfo info = null;
                        try {
                            LogTool.i(TAG, "wait block");
                            info = mReLoginBlock.take();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Only RELOGIN's own count is checked here, not LOGIN's.
                        if (mInvokeCounter[RELOGIN] > 0 && info.isLoginReady()) {
                            LogTool.i(TAG, "isreLoginReady");
                            hideLoading();

                            mInvokeCounter[RELOGIN]--;
                            ((ILoginEntry) EntryTagToIEntry.getEntryByTag("LOGIN_ENTRY")).reLogin(context, obsv);
                            break;
                        }
                    }
                }
            }.start();
        }
    }

    @Override
    public void buy(final GPSDKGamePayment payParam, final IGPPayObsv obsv) {
        if (mGPSDKPlugin.getGPSDKInterInfo().isBuyReady()) {
            ((IBuyEntry) EntryTagToIEntry.getEntryByTag("BUY_ENTRY")).buy(payParam, obsv);
        } else {
            // The loading screen stays up until a snapshot with buy readiness arrives.
            showLoading();
            mInvokeCounter[BUY]++;
            new Thread() {
                public void run() {
                    super.run();

                    while (true) {
                        LogTool.i(TAG, "buy while");
                        GPSDKInterfaceInfo info = null;
                        try {
                            LogTool.i(TAG, "wait block");
                            info = mBuyBlock.take();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // payParam and obsv are captured from this call, so each queued purchase
                        // forwards its own order.
                        if (mInvokeCounter[BUY] > 0 && info.isBuyReady()) {
                            hideLoading();
                            LogTool.i(TAG, "isBuyReady");
                            mInvokeCounter[BUY]--;
                            ((IBuyEntry) EntryTagToIEntry.getEntryByTag("BUY_ENTRY")).buy(payParam, obsv);
                            break;
                        }
                    }
                }
            }.start();
        }

    }

    @Override
    public void createPlayerInfo(GPSDKPlayerInfo gpsdkPlayerInfo, IGPUploadPlayerInfoObsv iGPUploadPlayerInfoObsv) {

    }

    @Override
    public void uploadPlayerInfo(final GPSDKPlayerInfo gpsdkPlayerInfo, final IGPUploadPlayerInfoObsv obsv) {
        // Does not queue. Before readiness it answers at once, on the caller's thread.
        if (this.mGPSDKPlugin.getGPSDKInterInfo().isUploadPlayerInfoReady()) {
            ((ILoginEntry) EntryTagToIEntry.getEntryByTag("LOGIN_ENTRY")).uploadPlayerInfo(gpsdkPlayerInfo, obsv);
        } else {
            GPUploadPlayerInfoResult gpUploadPlayerInfoResult = new GPUploadPlayerInfoResult();
            // The result sent to obsv carries mResultCode 1 and no other fields set here, so obsv
            // must not be null on this path.
            gpUploadPlayerInfoResult.mResultCode = 1;
            obsv.onUploadFinish(gpUploadPlayerInfoResult);
        }
    }

    @Override
    public boolean isLogin() {
        // Returns false while the interface is not ready, even if the user was logged in earlier.
        boolean ret = this.mGPSDKPlugin.getGPSDKInterInfo().isIsLoginReady();
        if (!ret) {
            return ret;
        } else {

            return ((IIsLoginEntry) EntryTagToIEntry.getEntryByTag("IS_LOGIN_ENTRY")).isLogin();
        }
    }


    @Override
    public String getLoginToken() {
        // Returns null until ready, the same as getLoginUin and getAccountName below.
        if (this.mGPSDKPlugin.getGPSDKInterInfo().isGetLoginTokenReady()) {
            return ((IGetLoginTokenEntry) EntryTagToIEntry.getEntryByTag("GET_LOGIN_TOKEN_ENTRY")).getLoginToken();
        } else {
            return null;
        }
    }

    @Override
    public String getLoginUin() {
        if (this.mGPSDKPlugin.getGPSDKInterInfo().isGetLoginUinReady()) {
            return ((IGetLoginUinEntry) EntryTagToIEntry.getEntryByTag("GET_LOGIN_UIN_ENTRY")).getLoginUin();
        } else {
            return null;
        }
    }

    @Override
    public void logout() {
        // A logout made before readiness is dropped rather than queued.
        if (this.mGPSDKPlugin.getGPSDKInterInfo().isLogoutReady()) {
            ((ILogoutEntry) EntryTagToIEntry.getEntryByTag("LOGOUT_ENTRY")).logout();
        }
    }


    @Override
    public String getAccountName() {
        if (this.mGPSDKPlugin.getGPSDKInterInfo().isGetAccountNameReady()) {
            return ((IGetAccountNameEntry) EntryTagToIEntry.getEntryByTag("GET_ACCOUNT_NAME_ENTRY")).getAccountName();
        } else {
            return null;
        }
    }


    @Override
    public void exit(final IGPExitObsv obsv) {
        if (mGPSDKPlugin.getGPSDKInterInfo().isExitReady()) {

            ((IExitEntry) EntryTagToIEntry.getEntryByTag("EXIT_ENTRY")).exit(obsv);
        } else {
            // The same wait scheme as buy: the loading screen is shown, the count is raised, and
            // the waiter blocks on mExitBlock.
            showLoading();
            mInvokeCounter[EXIT]++;
            new Thread() {
                public void run() {
                    super.run();

                    while (true) {
                        LogTool.i(TAG, "exit while");
                        GPSDKInterfaceInfo info = null;
                        try {
                            LogTool.i(TAG, "wait block");
                            info = mExitBlock.take();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The loading screen is hidden before the exit entry runs, so the exit
                        // entry opens with no loading screen over it.
                        if (mInvokeCounter[EXIT] > 0 && info.isExitReady()) {
                            hideLoading();
                            LogTool.i(TAG, "isExitReady");

                            mInvokeCounter[EXIT]--;
                            ((IExitEntry) EntryTagToIEntry.getEntryByTag("EXIT_ENTRY")).exit(obsv);

                            break;
                        }
                    }
                }
            }.start();
        }
    }

    @Override
    public void configure(int config) {
        // Stored only, and read later when init is forwarded.
        this.mSDKConfig = config;
    }

    @Override
    public String getChannelName() {
        // A fixed name, returned whether or not the plugin is ready.
        return "guopan";
    }


    /**
     * 补充接口
     */

    @Override
    public void onNewIntent(Activity activity) {
        // Every lifecycle hook from here to onStop is gated on login readiness, and any event that
        // comes in before that is dropped, not queued.
        if (mGPSDKPlugin.getGPSDKInterInfo().isLoginReady()) {
            ((ILoginEntry) EntryTagToIEntry.getEntryByTag("LOGIN_ENTRY")).onNewIntent(activity);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (mGPSDKPlugin.getGPSDKInterInfo().isLoginReady()) {
            ((ILoginEntry) EntryTagToIEntry.getEntryByTag("LOGIN_ENTRY")).onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    @Override
    public void onStart(Activity activity) {
        if (mGPSDKPlugin.getGPSDKInterInfo().isLoginReady()) {
            ((ILoginEntry) EntryTagToIEntry.getEntryByTag("LOGIN_ENTRY")).onStart(activity);
        }
    }


    @Override
    public void onCreate(Activity activity) {
        if (mGPSDKPlugin.getGPSDKInterInfo().isLoginReady()) {
            ((ILoginEntry) EntryTagToIEntry.getEntryByTag("LOGIN_ENTRY")).onCreate(activity);
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        if (mGPSDKPlugin.getGPSDKInterInfo().isLoginReady()) {
            ((ILoginEntry) EntryTagToIEntry.getEntryByTag("LOGIN_ENTRY")).onDestroy(activity);
        }
    }


    @Override
    public void onPause(Activity activity) {
        if (mGPSDKPlugin.getGPSDKInterInfo().isLoginReady()) {
            ((ILoginEntry) EntryTagToIEntry.getEntryByTag("LOGIN_ENTRY")).onPause(activity);
        }
    }

    @Override
    public void onRestart(Activity activity) {
        if (mGPSDKPlugin.getGPSDKInterInfo().isLoginReady()) {
            ((ILoginEntry) EntryTagToIEntry.getEntryByTag("LOGIN_ENTRY")).onRestart(activity);
        }
    }

    @Override
    public void onResume(Activity activity) {
        if (mGPSDKPlugin.getGPSDKInterInfo().isLoginReady()) {
            ((ILoginEntry) EntryTagToIEntry.getEntryByTag("LOGIN_ENTRY")).onResume(activity);
        }
    }

    @Override
    public void onStop(Activity activity) {
        if (mGPSDKPlugin.getGPSDKInterInfo().isLoginReady()) {
            ((ILoginEntry) EntryTagToIEntry.getEntryByTag("LOGIN_ENTRY")).onStop(activity);
        }
    }

    /**
     * Called from initSdk, and also public. It always asks the float entry to show the view by
     * passing true.
     */
    public void startFloat() {
        if (mGPSDKPlugin.getGPSDKInterInfo().isFloatReady()) {
            ((IFloatEntry) EntryTagToIEntry.getEntryByTag("FLOAT_ENTRY")).startFloatView(true);
        } else {
            // The count is raised before the waiter starts, so a snapshot that arrives right after
            // still finds a count above zero.
            mInvokeCounter[START_FLOAT_VIEW]++;
            new Thread() {
                public void run() {
                    super.run();

                    while (true) {
                        LogTool.i(TAG, "start float while");
                        GPSDKInterfaceInfo info = null;
                        try {
                            LogTool.i(TAG, "wait block");
                            info = mFloatBlock.take();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Each float waiter uses up one ready snapshot, the same one-to-one
                        // pairing as the other queues.
                        if (mInvokeCounter[START_FLOAT_VIEW] > 0 && info.isFloatReady()) {
                            LogTool.i(TAG, "isFloatReady");
                            mInvokeCounter[START_FLOAT_VIEW]--;
                            ((IFloatEntry) EntryTagToIEntry.getEntryByTag("FLOAT_ENTRY")).startFloatView(true);
                            break;
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * The Application context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is needed to start
     * PluginActivity from it. The boolean extra marks this launch as the loading one.
     */
    private void showLoading() {
        Intent intent = new Intent(ApplicationUtils.getApplication(), PluginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("GP_SDK_LOADINGACTIVITY", true);
        ApplicationUtils.getApplication().startActivity(intent);
    }

    private void hideLoading() {
        // Closes the loading screen only through the static PluginActivity.mLoadingActivity, and
        // does nothing when that field is null. It clears the field so a second call does nothing.
        if (PluginActivity.mLoadingActivity != null) {
            PluginActivity.mLoadingActivity.finish();
            PluginActivity.mLoadingActivity = null;
        }
    }

    public IFrameworkClassLoader getFrameworkClassLoader() {
        // Returns null when injection failed before the wrapper was assigned.
        return (IFrameworkClassLoader) mFrameworkClassLoader;
    }

    public PluginActivityLifeCycleCallback getPluginActivityLifeCycleCallback() {
        return mPluginActivityLifeCycleCallback;
    }

    /**
     * 将插件接口就绪信息分发给所有等待队列
     **/
    public void addAllBlock(GPSDKInterfaceInfo gpsdkInterfaceInfo) {
        // The same snapshot goes into every queue. A snapshot in a queue with no waiter stays
        // there until clearBlock, and a later not-ready call of that kind takes it first and then
        // loops for a newer one.
        mInitBlock.add(gpsdkInterfaceInfo);
        mLogOpenBlock.add(gpsdkInterfaceInfo);
        mBuyBlock.add(gpsdkInterfaceInfo);
        mLoginBlock.add(gpsdkInterfaceInfo);
        mExitBlock.add(gpsdkInterfaceInfo);
        mFloatBlock.add(gpsdkInterfaceInfo);
        mReLoginBlock.add(gpsdkInterfaceInfo);
    }

    /**
     * Every dex has finished: readiness still queued for a kind of call that nobody waits for is
     * stale. A queue with a waiting call keeps the readiness meant for it.
     */
    public void clearBlock() {
        // Each queue is paired with the counter slot of the call kind that blocks on it.
        clearIfNoneWaits(mInitBlock, INIT);
        clearIfNoneWaits(mLogOpenBlock, SET_LOG_OPEN);
        clearIfNoneWaits(mBuyBlock, BUY);
        clearIfNoneWaits(mLoginBlock, LOGIN);
        clearIfNoneWaits(mExitBlock, EXIT);
        clearIfNoneWaits(mFloatBlock, START_FLOAT_VIEW);
        clearIfNoneWaits(mReLoginBlock, RELOGIN);
    }

    private void clearIfNoneWaits(BlockingQueue<GPSDKInterfaceInfo> block, int kind) {
        // For example, with a LOGIN count of 0 the login queue is emptied, while with a count of 1
        // it keeps its snapshots for the waiting login thread to take.
        if (mInvokeCounter[kind] == 0) {
            block.clear();
        }
    }


}
