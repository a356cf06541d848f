package com.veltevio.sdk.plugin.inter.share;

import android.content.Context;

import com.veltevio.sdk.access.IGPSDKInitObsv;

/**
 * Plugin entry role that initializes the SDK from the app's id and key, plus an auto-update flag
 * and a config value.
 */
public interface IInitEntry extends IEntry {
	void initSdk(Context context, String appId, String appKey, IGPSDKInitObsv observer, boolean isAutoUpdate,
			int config);
}
