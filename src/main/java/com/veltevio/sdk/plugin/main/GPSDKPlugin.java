/*
 * Drives plugin startup and exposes what it produced. initPlugin asks GPSDKPluginUpdate for the
 * plugin to use, builds the ProxyPluginInfo that supplies resources and the context wrapper,
 * unzips the dex files, then loads each dex in sorted order through GPSDKDex. After each
 * successful load it recomputes per-feature readiness flags and passes them to the manager's
 * addAllBlock; after all attempts it recomputes once more and calls clearBlock. Loaded dexes are
 * kept in order for getEntry lookups by index.
 */
package com.veltevio.sdk.plugin.main;

import android.content.res.AssetManager;
import android.content.res.Resources;

import com.veltevio.sdk.plugin.inter.share.IEntry;
import com.veltevio.sdk.plugin.main.dynamic.ProxyPluginInfo;
import com.veltevio.sdk.plugin.main.utils.EntryTagToIEntry;
import com.veltevio.sdk.plugin.model.GPSDKDexInfo;
import com.veltevio.sdk.plugin.model.GPSDKInterfaceInfo;
import com.veltevio.sdk.plugin.model.GPSDKPluginInfo;
import com.veltevio.sdk.plugin.util.ApplicationUtils;
import com.veltevio.sdk.plugin.util.LogTool;
import com.veltevio.sdk.plugin.util.SPCenter;
import com.veltevio.sdk.plugin.util.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class GPSDKPlugin {
	
	private static final String TAG = "GPSDK_PLUGIN_GPSDKPlugin";
	
	/**
	 * Moves from NOT_INIT to INITING to INIT_FINISH inside initPlugin; nothing in this class moves
	 * it back.
	 */
	private int mState = PLUGIN_STATE_NOT_INIT;
	private GPSDKPluginInfo mGPSDKPluginInfo; 
	private GPSDKInterfaceInfo mGPSDKInterInfo;
	private GPSDKPluginUpdate mGPSDKPluginUpdate;
	private ArrayList<GPSDKDex> mGPSDKDexs;
	private ProxyPluginInfo mProxyPluginInfo;

	public static final int PLUGIN_STATE_INIT_FINISH = 3;
	public static final int PLUGIN_STATE_INITING = 2;
	public static final int PLUGIN_STATE_NOT_INIT = 1;

	public GPSDKPlugin() {
		mGPSDKInterInfo = new GPSDKInterfaceInfo();
		mGPSDKPluginUpdate = new GPSDKPluginUpdate();
		mGPSDKDexs = new ArrayList<>();
	}

	public void initPlugin()
	{
		// The guard rejects a call only while a run is in progress; the state is set to INITING
		// before any work, so a call arriving during loading returns at once.
		if(mState!=PLUGIN_STATE_INITING)
		{
			mState = PLUGIN_STATE_INITING;
			mGPSDKPluginInfo = mGPSDKPluginUpdate.getPluginInfo();
			LogTool.i("GPSDK_PLUGIN_Update", "将要使用的版本：" + mGPSDKPluginInfo.getVersion() + ", 路径：" + mGPSDKPluginInfo.getPath() );
			// ProxyPluginInfo must exist before initAllDex, because GPSDKDex.loadDex reads its
			// context wrapper through the manager.
			mProxyPluginInfo = new ProxyPluginInfo(mGPSDKPluginInfo);
			mGPSDKPluginUpdate.unZipDex(mGPSDKPluginInfo);

			initAllDex(mGPSDKPluginInfo);
			mState = PLUGIN_STATE_INIT_FINISH;
			// Runs after every dex attempt, successful or not, so the stored version marks that
			// init ran, not that all dexes loaded.
			SPCenter.putString("CUR_SDK_VERSION", "3.0.2");
		}
	}

	private void initAllDex(GPSDKPluginInfo gpsdkPluginInfo)
	{
		LogTool.i(TAG, "开始加载Dex");
		// A GPSDKDexInfo instance serves as the Comparator, so load order comes from its compare;
		// the list is sorted in place, and mDexInfos below is that same list because initPlugin
		// passes mGPSDKPluginInfo.
		Collections.sort(gpsdkPluginInfo.getDexInfos(), new GPSDKDexInfo());
		ArrayList<GPSDKDexInfo> mDexInfos = mGPSDKPluginInfo.getDexInfos();
		for (int i = 0; i < mDexInfos.size(); i++)
		{
			LogTool.i(TAG, "开始加载Dex : " + mDexInfos.get(i).getDexName() );
			// A failed dex is logged and skipped, and later dexes still load; initDex has already
			// shown a toast for it.
			int mFlag = initDex(mDexInfos.get(i));
			if (mFlag == GPSDKDex.DEX_INIT_SUCCESS)
			{
				// Example: with three dexes where the second fails, addAllBlock runs twice, after
				// the first and third, and clearBlock once at the end.
				notifyDexFinish();
			} else
			{
				LogTool.i(TAG, "加载Dex:" + mDexInfos.get(i).getDexName() + "失败");
			}
		}

		notifyAllDexFinish();
	}
	
	/**
	 * Refreshes the flags one last time so the object getGPSDKInterInfo returns matches every dex
	 * that loaded.
	 */
	private void notifyAllDexFinish() {
		changeGPSDKInterInfo();
		// Every dex has finished, also when all failed: readiness left queued is stale.
		GPSDKPluginManager.getInstance().clearBlock();	
	}

	private void notifyDexFinish() {
		changeGPSDKInterInfo();
		// The same mGPSDKInterInfo instance is passed on every call, with its flags refreshed just
		// before.
		GPSDKPluginManager.getInstance().addAllBlock(mGPSDKInterInfo);
	}

	private int initDex(GPSDKDexInfo gpsdkDexInfo)
	{
		// Each dex gets its own GPSDKDex and only successful ones are kept, so indexes into
		// mGPSDKDexs count successful loads in sorted order, not positions in the dex info list.
		GPSDKDex mGPSDKDex = new GPSDKDex();
		int mFlag = mGPSDKDex.loadDex(gpsdkDexInfo, mGPSDKPluginInfo);
		if (mFlag == GPSDKDex.DEX_INIT_FAIL) {
			ToastUtils.show("Dex:" + gpsdkDexInfo.getDexName() + "初始化失败，功能使用可能不正常");
		} else {
			mGPSDKDexs.add(mGPSDKDex);
		}
		return mFlag;
	}

	public GPSDKPluginInfo getGPSDKPluginInfo() {
		return mGPSDKPluginInfo;
	}

	public int getState() {
		return mState;
	}
	
	public GPSDKInterfaceInfo getGPSDKInterInfo() {
		// Needs initSdk to have stored the application; the asset check runs on every call and
		// only shows a toast, and the flags are returned either way.
		checkAssets();
		return mGPSDKInterInfo;
	}

	private void checkAssets()
	{
		AssetManager assetManager = ApplicationUtils.getApplication().getAssets();
		try {
			// Each stream is opened and closed only as an existence check, and the first missing
			// file ends the check.
			assetManager.open("gp_sdk_plugin.apk").close();
			assetManager.open("gp_sdk_icon_loading_white.png").close();
			assetManager.open("gp_sdk_splash_icon_portrait.png").close();
			assetManager.open("gp_sdk_splash_icon_landscape.png").close();
			assetManager.open("gp_sdk_splash_bg_portrait.png").close();
			assetManager.open("gp_sdk_splash_bg_landscape.png").close();
		} catch (IOException e) {
			// 没有补齐，报错
			ToastUtils.show("请确保assets中的资源已经全部拷贝到工程目录下");
		}
	}
	
	/**
	 * i counts successful loads only; an index past them throws IndexOutOfBoundsException.
	 */
	public IEntry getEntry(int i) {
		return mGPSDKDexs.get(i).getEntry();
	}
	
	/**
	 * These three getters delegate to the ProxyPluginInfo made in initPlugin, so they throw
	 * NullPointerException before it runs.
	 */
	public AssetManager getmPluginAssetsManager() {
		return mProxyPluginInfo.getPluginAssetsManager();
	}
	
	public Resources getmPluginResource() {
		return mProxyPluginInfo.getPluginResource();
	}
	
	public Resources.Theme getmPluginTheme() {
		return mProxyPluginInfo.getPluginTheme();
	}
	
	public ProxyPluginInfo getProxyPluginInfo() {
		return mProxyPluginInfo;
	}

	private void changeGPSDKInterInfo() {
		// Each flag comes from EntryTagToIEntry.isEntryReady for one tag, the class GPSDKDex uses
		// to register a loaded entry, which is why the flags are recomputed after each load.
		mGPSDKInterInfo.setIsBuyReady(EntryTagToIEntry.isEntryReady("BUY_ENTRY"));
		mGPSDKInterInfo.setIsExitReady(EntryTagToIEntry.isEntryReady("EXIT_ENTRY"));
		mGPSDKInterInfo.setIsGetAccountNameReady(EntryTagToIEntry.isEntryReady("GET_ACCOUNT_NAME_ENTRY"));
		mGPSDKInterInfo.setIsGetLoginTokenReady(EntryTagToIEntry.isEntryReady("GET_LOGIN_TOKEN_ENTRY"));
		mGPSDKInterInfo.setIsGetLoginUinReady(EntryTagToIEntry.isEntryReady("GET_LOGIN_UIN_ENTRY"));
		mGPSDKInterInfo.setIsGetVersionReady(EntryTagToIEntry.isEntryReady("GET_VERSION_ENTRY"));
		mGPSDKInterInfo.setIsInitReady(EntryTagToIEntry.isEntryReady("INIT_ENTRY"));
		mGPSDKInterInfo.setIsIsLoginReady(EntryTagToIEntry.isEntryReady("IS_LOGIN_ENTRY"));
		mGPSDKInterInfo.setIsLoginReady(EntryTagToIEntry.isEntryReady("LOGIN_ENTRY"));
		mGPSDKInterInfo.setUploadPlayerInfoReady(EntryTagToIEntry.isEntryReady("LOGIN_ENTRY"));
		mGPSDKInterInfo.setIsLogoutReady(EntryTagToIEntry.isEntryReady("LOGOUT_ENTRY"));
		mGPSDKInterInfo.setIsSetLogOpenReady(EntryTagToIEntry.isEntryReady("SET_LOG_OPEN_ENTRY"));
		mGPSDKInterInfo.setIsFloatReady(EntryTagToIEntry.isEntryReady("FLOAT_ENTRY"));
	}

    public ArrayList<GPSDKDex> getGPSDKDexs() {
        return mGPSDKDexs;
    }
}
