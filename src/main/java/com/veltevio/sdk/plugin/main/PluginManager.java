package com.veltevio.sdk.plugin.main;

import android.content.res.AssetManager;
import android.content.res.Resources;

import com.veltevio.sdk.plugin.bean.DexInfo;
import com.veltevio.sdk.plugin.bean.EntryRegistry;
import com.veltevio.sdk.plugin.bean.PluginInfo;
import com.veltevio.sdk.plugin.common.DebugLog;
import com.veltevio.sdk.plugin.common.ErrorLog;
import com.veltevio.sdk.plugin.common.GlobalContext;
import com.veltevio.sdk.plugin.common.Prefs;
import com.veltevio.sdk.plugin.main.dynamic.DynamicLoader;
import com.veltevio.sdk.plugin.main.inject.EntryUtils;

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
	private EntryRegistry registry;

	/**
	 * 插件资源加载器。
	 */
	private DynamicLoader dynamicLoader;

	private PluginInfo pluginInfo;
	private PluginSelector selector;
	private ArrayList dexList;

	/**
	 * 状态：1未加载、2加载中、3加载完成。
	 */
	private int state;

	public PluginManager() {
		state = 1;
		registry = new EntryRegistry();
		selector = new PluginSelector();
		dexList = new ArrayList();
	}

	public void load() {
		if (state == 2)
			return; // 加载中时不重复加载。
		state = 2; // 标记为加载中。
		pluginInfo = this.selector.selectPlugin();

		DebugLog.log("GPSDK_PLUGIN_Update", "将要使用的版本：" + pluginInfo.getVersion()
				+ ", 路径：" + pluginInfo.getPath());

		dynamicLoader = new DynamicLoader(pluginInfo);
		selector.preparePlugin(pluginInfo);
		loadDexes(pluginInfo);
		state = 3;

		Prefs.putString("CUR_SDK_VERSION", "3.0.2");
	}

	/**
	 * 加载和注册DEX里的接口实现到Facade
	 */
	private void loadDexes(PluginInfo pluginInfo) {
		DebugLog.log("GPSDK_PLUGIN_GPSDKPlugin", "开始加载Dex");
		Collections.sort(pluginInfo.getDexInfos(), new DexInfo());

		ArrayList array = this.pluginInfo.getDexInfos();
		for (int i = 0; i < array.size(); i++) {
			DebugLog.log("GPSDK_PLUGIN_GPSDKPlugin",
					"开始加载Dex : " + ((DexInfo) array.get(i)).getDexName());
			if (loadDex((DexInfo) array.get(i)) == 0) {
				registerEntries();
			} else {
				DebugLog.log("GPSDK_PLUGIN_GPSDKPlugin", "加载Dex:"
						+ ((DexInfo) array.get(i)).getDexName() + "失败");
			}
		}

		onLoadFinished();
	}

	private void onLoadFinished() {
		bindEntryNames();
		PluginFacade facade = PluginFacade.getInstance();
		facade.onPluginLoaded();
	}

	/**
	 * 插入点注册到Facade
	 */
	private void registerEntries() {
		bindEntryNames();
		PluginFacade.getInstance().setEntryRegistry(registry);
	}

	/**
	 * 加载Dex
	 * 
	 * @param dexInfo
	 * @return 0：加载成功，1：加载失败
	 */
	private int loadDex(DexInfo dexInfo) {
		PluginDexLoader pluginLoader = new PluginDexLoader();
		int result = pluginLoader.loadDex(dexInfo, this.pluginInfo);

		//dex加载失败
		if (result == 1) {
			ErrorLog.report("Dex:" + dexInfo.getDexName()
					+ "初始化失败，功能使用可能不正常"); 
		} else { 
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
	public EntryRegistry getRegistry() {
		checkAssets();
		return registry;
	}

	/**
	 * 检查Assets中是否有插件要使用的资源
	 */
	private void checkAssets() {
		AssetManager am = GlobalContext.getApplication().getAssets();
		try {
			am.open("gp_sdk_plugin.apk");
			am.open("gp_sdk_icon_loading_white.png");
			am.open("gp_sdk_splash_icon_portrait.png");
			am.open("gp_sdk_splash_icon_landscape.png");
			am.open("gp_sdk_splash_bg_portrait.png");
			am.open("gp_sdk_splash_bg_landscape.png");
		} catch (IOException e) {
			ErrorLog.report("请确保assets中的资源已经全部拷贝到工程目录下");
		}
	}

	/**
	 * 获取插件的assetManager
	 * 
	 * @return
	 */
	public AssetManager getAssetManager() {
		return dynamicLoader.getAssetManager();
	}

	/**
	 * 获取插件的resource
	 * 
	 * @return
	 */
	public Resources getResources() {
		return dynamicLoader.getResources();
	}

	/**
	 * 向注册表填充各插入点的名称
	 */
	private void bindEntryNames() {
		registry.setBuyEntry(EntryUtils.lookup("BUY_ENTRY"));
		registry.setExitEntry(EntryUtils.lookup("EXIT_ENTRY"));
		registry.setGetAccountNameEntry(EntryUtils.lookup("GET_ACCOUNT_NAME_ENTRY"));
		registry.setGetLoginTokenEntry(EntryUtils.lookup("GET_LOGIN_TOKEN_ENTRY"));
		registry.setGetLoginUinEntry(EntryUtils.lookup("GET_LOGIN_UIN_ENTRY"));
		registry.setGetVersionEntry(EntryUtils.lookup("GET_VERSION_ENTRY"));
		registry.setInitEntry(EntryUtils.lookup("INIT_ENTRY"));
		registry.setIsLoginEntry(EntryUtils.lookup("IS_LOGIN_ENTRY"));
		registry.setLoginEntry(EntryUtils.lookup("LOGIN_ENTRY"));
		registry.setReLoginEntry(EntryUtils.lookup("LOGIN_ENTRY"));
		registry.setLogoutEntry(EntryUtils.lookup("LOGOUT_ENTRY"));
		registry.setSetLogOpenEntry(EntryUtils.lookup("SET_LOG_OPEN_ENTRY"));
		registry.setFloatEntry(EntryUtils.lookup("FLOAT_ENTRY"));
	}

	public ArrayList getDexList() {
		return this.dexList;
	}

	public DynamicLoader getDynamicLoader() {
		return this.dynamicLoader;
	}
}
