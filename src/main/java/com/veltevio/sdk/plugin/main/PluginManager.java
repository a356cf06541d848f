/*
 * Runs the plugin load sequence and keeps what it produces. load gets the plugin record from
 * PluginSelector, wraps it in ProxyPluginInfo for assets and resources, installs it, then loads
 * each dex in sorted order. After each dex that loads, readiness flags are recomputed into the
 * registry and handed to GPSDKPluginManager; when the loop ends the manager's block is cleared.
 * state goes from 1 to 2 to 3, and the successful loaders are kept in dexList.
 */
package com.veltevio.sdk.plugin.main;

import android.content.res.AssetManager;
import android.content.res.Resources;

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

/**
 * <p>
 * PluginManager掌管了所有加载的动态Dex。
 * </p>
 * <p>
 * 对上层Facade提供管理插入点、管理Dex、给Dex使用的Resources。
 * </p>
 * 
 */
public class PluginManager {

	/**
	 * Entry注册集合
	 */
	private GPSDKInterfaceInfo registry;

	/**
	 * 插件资源加载器。
	 */
	private ProxyPluginInfo dynamicLoader;

	/**
	 * Set by load; loadDexes reads this field as well as its parameter, which is the same object.
	 */
	private GPSDKPluginInfo pluginInfo;
	private PluginSelector selector;
	private ArrayList dexList;

	/**
	 * 状态：1未加载、2加载中、3加载完成。
	 */
	private int state;

	public PluginManager() {
		state = 1;
		registry = new GPSDKInterfaceInfo();
		selector = new PluginSelector();
		dexList = new ArrayList();
	}

	public void load() {
		// Only a load already in progress is skipped; calling load after it finishes (state 3)
		// runs the whole sequence again.
		if (state == 2)
			return; // 加载中时不重复加载。
		state = 2; // 标记为加载中。
		pluginInfo = this.selector.resolveCurrentPlugin();

		LogTool.i("GPSDK_PLUGIN_Update", "将要使用的版本：" + pluginInfo.getVersion()
				+ ", 路径：" + pluginInfo.getPath());

		// dynamicLoader is null until this line, so getAssetManager and getResources throw
		// NullPointerException if called before load.
		dynamicLoader = new ProxyPluginInfo(pluginInfo);
		selector.installPlugin(pluginInfo);
		loadDexes(pluginInfo);
		// Set even when every dex fails, so 3 means the attempt ended, not that it succeeded. An
		// exception above leaves state at 2, and later load calls then return at once.
		state = 3;

		SPCenter.putString("CUR_SDK_VERSION", "3.0.2");
	}

	/**
	 * 加载和注册DEX里的接口实现到Facade
	 */
	private void loadDexes(GPSDKPluginInfo pluginInfo) {
		LogTool.i("GPSDK_PLUGIN_GPSDKPlugin", "开始加载Dex");
		// Sorts the list in place with GPSDKDexInfo as the comparator; the list read just below is
		// that same sorted list.
		Collections.sort(pluginInfo.getDexInfos(), new GPSDKDexInfo());

		ArrayList array = this.pluginInfo.getDexInfos();
		for (int i = 0; i < array.size(); i++) {
			LogTool.i("GPSDK_PLUGIN_GPSDKPlugin",
					"开始加载Dex : " + ((GPSDKDexInfo) array.get(i)).getDexName());
			// A failed dex is only logged here (loadDex has already shown a toast) and the loop
			// goes on to the next dex.
			if (loadDex((GPSDKDexInfo) array.get(i)) == 0) {
				registerEntries();
			} else {
				LogTool.i("GPSDK_PLUGIN_GPSDKPlugin", "加载Dex:"
						+ ((GPSDKDexInfo) array.get(i)).getDexName() + "失败");
			}
		}

		// Runs even when no dex loaded, so the block is always cleared at the end.
		onLoadFinished();
	}

	private void onLoadFinished() {
		bindEntryNames();
		GPSDKPluginManager facade = GPSDKPluginManager.getInstance();
		facade.clearBlock();
	}

	/**
	 * 插入点注册到Facade
	 */
	private void registerEntries() {
		bindEntryNames();
		// The whole registry is passed each time, with flags covering all dexes loaded so far.
		GPSDKPluginManager.getInstance().addAllBlock(registry);
	}

	/**
	 * 加载Dex
	 * 
	 * @param dexInfo
	 * @return 0：加载成功，1：加载失败
	 */
	private int loadDex(GPSDKDexInfo dexInfo) {
		PluginDexLoader pluginLoader = new PluginDexLoader();
		int result = pluginLoader.loadDex(dexInfo, this.pluginInfo);

		//dex加载失败
		if (result == 1) {
			ToastUtils.show("Dex:" + dexInfo.getDexName()
					+ "初始化失败，功能使用可能不正常"); 
		} else { 
			// Only successful loaders are kept.
			dexList.add(pluginLoader);
		}
		return result;
	}

	/**
	 * 查询加载状态
	 * 
	 * @return
	 */
	public int getState() {
		return state;
	}

	/**
	 * 获取注册表
	 * 
	 * @return
	 */
	public GPSDKInterfaceInfo getRegistry() {
		// Assets are checked on every call; a missing file only shows a toast, and the registry is
		// still returned.
		checkAssets();
		return registry;
	}

	/**
	 * 检查Assets中是否有插件要使用的资源
	 */
	private void checkAssets() {
		AssetManager am = ApplicationUtils.getApplication().getAssets();
		try {
			// Opening and closing each file only tests that it exists; the first missing one
			// throws and the rest are not checked.
			am.open("gp_sdk_plugin.apk").close();
			am.open("gp_sdk_icon_loading_white.png").close();
			am.open("gp_sdk_splash_icon_portrait.png").close();
			am.open("gp_sdk_splash_icon_landscape.png").close();
			am.open("gp_sdk_splash_bg_portrait.png").close();
			am.open("gp_sdk_splash_bg_landscape.png").close();
		} catch (IOException e) {
			ToastUtils.show("请确保assets中的资源已经全部拷贝到工程目录下");
		}
	}

	/**
	 * 获取插件的assetManager
	 * 
	 * @return
	 */
	public AssetManager getAssetManager() {
		return dynamicLoader.getPluginAssetsManager();
	}

	/**
	 * 获取插件的resource
	 * 
	 * @return
	 */
	public Resources getResources() {
		return dynamicLoader.getPluginResource();
	}

	/**
	 * 向注册表填充各插入点的名称
	 */
	private void bindEntryNames() {
		// Each flag comes from whether a tag has a registered entry; called after every successful
		// dex and once more at the end.
		registry.setIsBuyReady(EntryTagToIEntry.isEntryReady("BUY_ENTRY"));
		registry.setIsExitReady(EntryTagToIEntry.isEntryReady("EXIT_ENTRY"));
		registry.setIsGetAccountNameReady(EntryTagToIEntry.isEntryReady("GET_ACCOUNT_NAME_ENTRY"));
		registry.setIsGetLoginTokenReady(EntryTagToIEntry.isEntryReady("GET_LOGIN_TOKEN_ENTRY"));
		registry.setIsGetLoginUinReady(EntryTagToIEntry.isEntryReady("GET_LOGIN_UIN_ENTRY"));
		registry.setIsGetVersionReady(EntryTagToIEntry.isEntryReady("GET_VERSION_ENTRY"));
		registry.setIsInitReady(EntryTagToIEntry.isEntryReady("INIT_ENTRY"));
		registry.setIsIsLoginReady(EntryTagToIEntry.isEntryReady("IS_LOGIN_ENTRY"));
		registry.setIsLoginReady(EntryTagToIEntry.isEntryReady("LOGIN_ENTRY"));
		registry.setUploadPlayerInfoReady(EntryTagToIEntry.isEntryReady("LOGIN_ENTRY"));
		registry.setIsLogoutReady(EntryTagToIEntry.isEntryReady("LOGOUT_ENTRY"));
		registry.setIsSetLogOpenReady(EntryTagToIEntry.isEntryReady("SET_LOG_OPEN_ENTRY"));
		registry.setIsFloatReady(EntryTagToIEntry.isEntryReady("FLOAT_ENTRY"));
	}

	public ArrayList getDexList() {
		return this.dexList;
	}

	public ProxyPluginInfo getDynamicLoader() {
		return this.dynamicLoader;
	}
}
