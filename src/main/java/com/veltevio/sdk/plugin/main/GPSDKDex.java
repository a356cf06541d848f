/*
 * Loads one plugin dex: it hands the dex path, two FilePath folders and the entry class name to
 * DexInjector, then reflectively builds the entry class with the plugin's context wrapper and lets
 * EntryTagToIEntry register it in the tag table. Outcomes are reported as an int code instead of
 * exceptions, and the entry and table are kept for later lookups.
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

public class GPSDKDex
{
	
	private static final String TAG = "GPSDK_PLUGIN_GPSDKDex";

	/**
	 * Replaced by a new table on each loadDex call and filled by EntryTagToIEntry; null before the
	 * first load.
	 */
	private Hashtable<String, IEntry> mEntrys;

	public Hashtable<String, IEntry> getEntrys() {
		return mEntrys;
	}

	private GPSDKDexInfo mDexInfo;

	private IEntry mEntry;

	/**
	 * loadDex returns these codes instead of throwing, and callers compare against them.
	 */
	public static final int DEX_INIT_SUCCESS = 0;
	public static final int DEX_INIT_FAIL = 1;

	public int loadDex(GPSDKDexInfo gpsdkDexInfo, GPSDKPluginInfo mGPSDKPluginInfo)
	{
		LogTool.i(TAG, "开始加载Dex:" + gpsdkDexInfo.getDexName());
		try
		{
			long tempTime = System.currentTimeMillis();
			mDexInfo = gpsdkDexInfo;
			mEntrys = new Hashtable<String, IEntry>();
			boolean isSuccess = DexInjector.inject(mDexInfo.getDexPath(), FilePath.GUOPAN_SDK_PLUGIN_DEX_OPT, FilePath.GUOPAN_SDK_PLUGIN_DEX_LIB, mDexInfo.getEntry());
			LogTool.i(TAG, "IsInjectSuccess : " + isSuccess +", "+(System.currentTimeMillis() - tempTime));
            // Class.forName is reached only when the injector reports success; otherwise the
            // method fails without touching mEntry.
            if (isSuccess)
			{
				Class<?> classT = Class.forName(mDexInfo.getEntry());
				LogTool.i(TAG, "classT == null:" + (classT == null));
				Class<?>[] param = new Class[1];
				param[0] = Context.class;
				// The entry class must declare a public constructor taking a single Context;
				// getConstructor throws NoSuchMethodException otherwise, which the catch turns
				// into DEX_INIT_FAIL.
				Constructor<?> driverConstructor =  classT.getConstructor(param);
				Object[] constructParam = new Object[1];
				// The plugin's context wrapper is passed, not the host context, so GPSDKPlugin
				// must have built its ProxyPluginInfo before any dex loads, which initPlugin does.
				constructParam[0] = GPSDKPluginManager.getInstance().getGPSDKPlugin()
						.getProxyPluginInfo().getPluginContextWrapper();
				// The cast throws ClassCastException when the entry does not implement IEntry,
				// which also ends in DEX_INIT_FAIL.
				mEntry = (IEntry) driverConstructor.newInstance(constructParam);
				EntryTagToIEntry.changeTagToEntry(mEntrys, mEntry, gpsdkDexInfo);
			} else
			{
				return DEX_INIT_FAIL;
			}
		} catch (Exception e)
		{
				// Any exception from injection or reflection is logged with its message only and
				// reported as a failure.
				LogTool.i(TAG, " DEX_INIT_FAIL:" +e.getMessage());
			return DEX_INIT_FAIL;
		}
		return DEX_INIT_SUCCESS;
	}

	public IEntry getEntry() {
		return mEntry;
	}
}
