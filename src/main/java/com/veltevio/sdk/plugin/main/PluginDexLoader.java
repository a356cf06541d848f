package com.veltevio.sdk.plugin.main;

import android.content.Context;

import com.veltevio.sdk.plugin.bean.DexInfo;
import com.veltevio.sdk.plugin.bean.PluginInfo;
import com.veltevio.sdk.plugin.common.DebugLog;
import com.veltevio.sdk.plugin.env.PluginConfig;
import com.veltevio.sdk.plugin.inter.share.IEntry;
import com.veltevio.sdk.plugin.main.inject.DexInjector;
import com.veltevio.sdk.plugin.main.inject.EntryUtils;

import java.lang.reflect.Constructor;
import java.util.Hashtable;

public class PluginDexLoader {

	private DexInfo dexInfo;
	private Hashtable entries;
	private IEntry entry;

	public Hashtable getEntries() {
		return entries;
	}

	public PluginDexLoader() {

	}

	/**
	 * 加载dex
	 * 
	 * @return 0：加载成功，1：加载失败
	 */
	public int loadDex(DexInfo dexInfo, PluginInfo pluginInfo) {
		DebugLog.log("GPSDK_PLUGIN_GPSDKDex", "开始加载Dex:" + dexInfo.getDexName());
		try {

			long start = System.currentTimeMillis();
			this.dexInfo = dexInfo;
			entries = new Hashtable();

			boolean isInjectSuccess = DexInjector.inject(dexInfo.getDexPath(),
					PluginConfig.DEX_OPT_DIR, PluginConfig.DEX_LIB_DIR, dexInfo.getEntryClassName());

			DebugLog.log("GPSDK_PLUGIN_GPSDKDex", "IsInjectSuccess : "
					+ isInjectSuccess + ", "
					+ (System.currentTimeMillis() - start));
			if (isInjectSuccess) {
				Class<IEntry> classT = (Class<IEntry>) Class
						.forName(this.dexInfo.getEntryClassName());
				DebugLog.log("GPSDK_PLUGIN_GPSDKDex", "classT == null:" + (classT == null));

				Constructor<IEntry> c = (Constructor<IEntry>) classT.getConstructor(
								Context.class);
				
				entry = c.newInstance(PluginFacade.getInstance().getPluginManager().getDynamicLoader().getPluginContext());
				
				EntryUtils.register(entries, entry, dexInfo);

				return 0;
			}

		} catch (Exception e) {
			DebugLog.log("GPSDK_PLUGIN_GPSDKDex", " DEX_INIT_FAIL:" + e.getMessage());
			return 1;
		}
		return 1;
	}

}
