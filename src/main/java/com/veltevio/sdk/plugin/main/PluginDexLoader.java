/*
 * Loads a single plugin dex: it injects the dex file, creates the entry class by name through its
 * one-argument Context constructor, and lets EntryTagToIEntry fill the entries table from that
 * instance. PluginManager creates one loader per dex and keeps only those that load successfully.
 */
package com.veltevio.sdk.plugin.main;

import android.content.Context;

import com.veltevio.sdk.plugin.config.FilePath;
import com.veltevio.sdk.plugin.inter.share.IEntry;
import com.veltevio.sdk.plugin.main.utils.DexInjector;
import com.veltevio.sdk.plugin.main.utils.EntryTagToIEntry;
import com.veltevio.sdk.plugin.model.GPSDKDexInfo;
import com.veltevio.sdk.plugin.model.GPSDKPluginInfo;
import com.veltevio.sdk.plugin.util.LogTool;

import java.lang.reflect.Constructor;
import java.util.Hashtable;

public class PluginDexLoader {

	private GPSDKDexInfo dexInfo;
	/**
	 * Replaced with a new table on each loadDex call and filled by changeTagToEntry.
	 */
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
	public int loadDex(GPSDKDexInfo dexInfo, GPSDKPluginInfo pluginInfo) {
		LogTool.i("GPSDK_PLUGIN_GPSDKDex", "开始加载Dex:" + dexInfo.getDexName());
		try {

			long start = System.currentTimeMillis();
			this.dexInfo = dexInfo;
			entries = new Hashtable();

			// The opt and lib folders are shared by every dex of the plugin.
			boolean isInjectSuccess = DexInjector.inject(dexInfo.getDexPath(),
					FilePath.GUOPAN_SDK_PLUGIN_DEX_OPT, FilePath.GUOPAN_SDK_PLUGIN_DEX_LIB, dexInfo.getEntry());

			LogTool.i("GPSDK_PLUGIN_GPSDKDex", "IsInjectSuccess : "
					+ isInjectSuccess + ", "
					+ (System.currentTimeMillis() - start));
			if (isInjectSuccess) {
				// Class.forName uses this class's own loader, so the entry class is only found if
				// the injection made it visible to that loader.
				Class<IEntry> classT = (Class<IEntry>) Class
						.forName(this.dexInfo.getEntry());
				LogTool.i("GPSDK_PLUGIN_GPSDKDex", "classT == null:" + (classT == null));

				// The entry class needs a public constructor taking a Context; otherwise
				// getConstructor throws, which is caught below and returns 1.
				Constructor<IEntry> c = classT.getConstructor(Context.class);
				
				entry = c.newInstance(GPSDKPluginManager.getInstance().getGPSDKPlugin().getProxyPluginInfo().getPluginContextWrapper());
				
				EntryTagToIEntry.changeTagToEntry(entries, entry, dexInfo);

				return 0;
			}

		} catch (Exception e) {
			LogTool.i("GPSDK_PLUGIN_GPSDKDex", " DEX_INIT_FAIL:" + e.getMessage());
			return 1;
		}
		// Reached when injection reports false; no class is created and entries stays empty.
		return 1;
	}

}
