package com.veltevio.sdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;

/**
 * The placeholder activity that plugin activities are started as. Started with the extra
 * GP_SDK_LOADINGACTIVITY it is the loading screen shown while calls wait for the plugin, unless
 * one is already shown.
 */
public class PluginActivity extends Activity {
	/**
	 * Static, so there is one loading screen at a time in the process, and the field holds that
	 * activity until a new one replaces it.
	 */
	public static PluginActivity mLoadingActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// one loading screen, whatever the number of waiting calls
		if (getIntent().getBooleanExtra("GP_SDK_LOADINGACTIVITY", false)
				&& (mLoadingActivity == null || mLoadingActivity.isFinishing())) {
			mLoadingActivity = this;
			setContentView(new ProgressBar(this));
		} else {
			// Any other start finishes at once, including a start without the extra.
			finish();
		}
	}
}
