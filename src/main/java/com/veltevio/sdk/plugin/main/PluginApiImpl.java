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
import com.veltevio.sdk.plugin.common.GlobalContext;

/**
 * SDK对外暴露的api
 * 
 * 
 */
public class PluginApiImpl implements IGPApi {

	@Override
	public String getVersion() {
		return "3.0.2";
	}

	@Override
	public void setLogOpen(boolean isOpen) {
		// 上下文已初始化时才设置。
		if (GlobalContext.getApplication() != null)
			PluginFacade.getInstance().setLogOpen(isOpen);
	}

	@Override
	public void initSdk(Context context, String appId, String appKey,
			IGPSDKInitObsv cb) {
		Log.i("GPApi", "invoke nimbus init");
		initSdkInternal(context, appId, appKey, cb, true);
	}

	private void initSdkInternal(Context context, String appId, String appKey,
			IGPSDKInitObsv cb, boolean release) {

		// 保存上下文。
		GlobalContext.setApplication((Application) context.getApplicationContext());
		PluginFacade.getInstance().initSdk(context, appId, appKey, cb);
	}

	@Override
	public void login(Context context, IGPUserObsv cb) {
		Log.i("GPApi", "invoke nimbus login");
		PluginFacade.getInstance().login(context, cb);
	}

	@Override
	public void login(Activity activity, IGPUserObsv cb) {
		Log.i("GPApi", "invoke nimbus login");

		PluginFacade.getInstance().login(activity, cb);
	}

	@Override
	public void reLogin(Context context, IGPUserObsv cb) {
		PluginFacade.getInstance().reLogin(context, cb);
	}

	@Override
	public void buy(GPSDKGamePayment paymentInfo, IGPPayObsv cb) {
		Log.i("GPApi", "invoke nimbus buy");
		PluginFacade.getInstance().buy(paymentInfo, cb);
	}

	@Override
	public void createPlayerInfo(GPSDKPlayerInfo guopanPlayerInfo,
			IGPUploadPlayerInfoObsv guopanobser) {
		PluginFacade.getInstance().uploadPlayerInfo(guopanPlayerInfo, guopanobser);
	}

	@Override
	public void uploadPlayerInfo(GPSDKPlayerInfo guopanPlayerInfo,
			IGPUploadPlayerInfoObsv guopanobser) {
		PluginFacade.getInstance().uploadPlayerInfo(guopanPlayerInfo, guopanobser);
	}

	@Override
	public boolean isLogin() {
		return PluginFacade.getInstance().isLogin();
	}

	@Override
	public String getLoginToken() {
		return PluginFacade.getInstance().getLoginToken();
	}

	@Override
	public String getLoginUin() {
		return PluginFacade.getInstance().getLoginUin();
	}

	@Override
	public void logout() {
		PluginFacade.getInstance().logout();
	}

	@Override
	public String getAccountName() {
		return PluginFacade.getInstance().getAccountName();
	}

	@Override
	public void exit(IGPExitObsv cb) {
		PluginFacade.getInstance().exit(cb);
	}

	@Override
	public void configure(int n) {
		PluginFacade.getInstance().configure(n);
	}

	@Override
	public String getChannelName() {
		return PluginFacade.getInstance().getChannelName();
	}

	@Override
	public void onNewIntent(Activity activity) {
		PluginFacade.getInstance().onNewIntent(activity);
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		PluginFacade.getInstance().onActivityResult(activity, requestCode, resultCode,
				data);
	}

	@Override
	public void onStart(Activity activity) {
		PluginFacade.getInstance().onStart(activity);
	}

	@Override
	public void onCreate(Activity activity) {
		PluginFacade.getInstance().onCreate(activity);
	}

	@Override
	public void onDestroy(Activity activity) {
		PluginFacade.getInstance().onDestroy(activity);
	}

	@Override
	public void onPause(Activity activity) {
		PluginFacade.getInstance().onPause(activity);
	}

	@Override
	public void onRestart(Activity activity) {
		PluginFacade.getInstance().onRestart(activity);
	}

	@Override
	public void onResume(Activity activity) {
		PluginFacade.getInstance().onResume(activity);
	}

	@Override
	public void onStop(Activity activity) {
		PluginFacade.getInstance().onStop(activity);
	}

}
