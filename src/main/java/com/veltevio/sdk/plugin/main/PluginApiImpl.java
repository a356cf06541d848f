/*
 * Public SDK entry points, each forwarding its arguments unchanged to the GPSDKPluginManager
 * singleton. initSdk also stores the application context, which setLogOpen checks before doing
 * anything.
 */
package com.veltevio.sdk.plugin.main;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.veltevio.sdk.access.GPSDKGamePayment;
import com.veltevio.sdk.access.GPSDKPlayerInfo;
import com.veltevio.sdk.access.IGPApi;
import com.veltevio.sdk.access.IGPExitObsv;
import com.veltevio.sdk.access.IGPPayObsv;
import com.veltevio.sdk.access.IGPSDKInitObsv;
import com.veltevio.sdk.access.IGPUploadPlayerInfoObsv;
import com.veltevio.sdk.access.IGPUserObsv;
import com.veltevio.sdk.plugin.util.ApplicationUtils;

/**
 * SDK对外暴露的api
 * 
 * 
 */
public class PluginApiImpl implements IGPApi {

	@Override
	public String getVersion() {
		// Same version string that PluginManager writes under CUR_SDK_VERSION after a load.
		return "3.0.2";
	}

	/**
	 * Before initSdk has stored the application, the call is dropped rather than kept for later.
	 */
	@Override
	public void setLogOpen(boolean isOpen) {
		// 上下文已初始化时才设置。
		if (ApplicationUtils.getApplication() != null)
			GPSDKPluginManager.getInstance().setLogOpen(isOpen);
	}

	@Override
	public void initSdk(Context context, String appId, String appKey,
			IGPSDKInitObsv cb) {
		Log.i("GPApi", "invoke nimbus init");
		// Every public init goes through initSdkInternal with the flag set to true.
		initSdkInternal(context, appId, appKey, cb, true);
	}

	/**
	 * The application context is stored before forwarding, so code run during init can reach it
	 * through ApplicationUtils. getApplicationContext must return an Application, or the cast
	 * throws ClassCastException.
	 */
	private void initSdkInternal(Context context, String appId, String appKey,
			IGPSDKInitObsv cb, boolean release) {

		// 保存上下文。
		ApplicationUtils.setYourApplication((Application) context.getApplicationContext());
		GPSDKPluginManager.getInstance().initSdk(context, appId, appKey, cb);
	}

	@Override
	public void login(Context context, IGPUserObsv cb) {
		Log.i("GPApi", "invoke nimbus login");
		GPSDKPluginManager.getInstance().login(context, cb);
	}

	@Override
	public void login(Activity activity, IGPUserObsv cb) {
		Log.i("GPApi", "invoke nimbus login");

		GPSDKPluginManager.getInstance().login(activity, cb);
	}

	@Override
	public void reLogin(Context context, IGPUserObsv cb) {
		GPSDKPluginManager.getInstance().reLogin(context, cb);
	}

	@Override
	public void buy(GPSDKGamePayment paymentInfo, IGPPayObsv cb) {
		Log.i("GPApi", "invoke nimbus buy");
		GPSDKPluginManager.getInstance().buy(paymentInfo, cb);
	}

	@Override
	public void createPlayerInfo(GPSDKPlayerInfo guopanPlayerInfo,
			IGPUploadPlayerInfoObsv guopanobser) {
		GPSDKPluginManager.getInstance().uploadPlayerInfo(guopanPlayerInfo, guopanobser);
	}

	@Override
	public void uploadPlayerInfo(GPSDKPlayerInfo guopanPlayerInfo,
			IGPUploadPlayerInfoObsv guopanobser) {
		GPSDKPluginManager.getInstance().uploadPlayerInfo(guopanPlayerInfo, guopanobser);
	}

	@Override
	public boolean isLogin() {
		return GPSDKPluginManager.getInstance().isLogin();
	}

	@Override
	public String getLoginToken() {
		return GPSDKPluginManager.getInstance().getLoginToken();
	}

	@Override
	public String getLoginUin() {
		return GPSDKPluginManager.getInstance().getLoginUin();
	}

	@Override
	public void logout() {
		GPSDKPluginManager.getInstance().logout();
	}

	@Override
	public String getAccountName() {
		return GPSDKPluginManager.getInstance().getAccountName();
	}

	@Override
	public void exit(IGPExitObsv cb) {
		GPSDKPluginManager.getInstance().exit(cb);
	}

	@Override
	public void configure(int n) {
		GPSDKPluginManager.getInstance().configure(n);
	}

	@Override
	public String getChannelName() {
		return GPSDKPluginManager.getInstance().getChannelName();
	}

	@Override
	public void onNewIntent(Activity activity) {
		GPSDKPluginManager.getInstance().onNewIntent(activity);
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		GPSDKPluginManager.getInstance().onActivityResult(activity, requestCode, resultCode,
				data);
	}

	@Override
	public void onStart(Activity activity) {
		GPSDKPluginManager.getInstance().onStart(activity);
	}

	@Override
	public void onCreate(Activity activity) {
		GPSDKPluginManager.getInstance().onCreate(activity);
	}

	@Override
	public void onDestroy(Activity activity) {
		GPSDKPluginManager.getInstance().onDestroy(activity);
	}

	@Override
	public void onPause(Activity activity) {
		GPSDKPluginManager.getInstance().onPause(activity);
	}

	@Override
	public void onRestart(Activity activity) {
		GPSDKPluginManager.getInstance().onRestart(activity);
	}

	@Override
	public void onResume(Activity activity) {
		GPSDKPluginManager.getInstance().onResume(activity);
	}

	@Override
	public void onStop(Activity activity) {
		GPSDKPluginManager.getInstance().onStop(activity);
	}

}
