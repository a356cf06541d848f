/*
 * Acts as the public facade a game calls: each method forwards to the GPSDKPluginManager
 * singleton, and the class keeps no state beyond its log tag. initSdk has to come first, since it
 * stores the application in ApplicationUtils before handing the app id, key and observer to the
 * manager. setLogOpen checks that stored application and drops the request when it is missing.
 * Both login overloads reach the manager's login, and both player-info methods reach the same
 * upload call.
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

public class GPApi implements IGPApi
{
	private static final String TAG = "GPApi";

	@Override
	public String getVersion() {
		// The version is a fixed literal, the same value GPSDKPlugin stores through SPCenter as
		// CUR_SDK_VERSION once plugin init completes.
		return "3.0.2";
	}

	@Override
	public void setLogOpen(boolean is)
	{
		// Only initSdk sets the application, so a null here means init has not run and the flag is
		// discarded, not queued for later.
		if(ApplicationUtils.getApplication()!=null){
			GPSDKPluginManager.getInstance().setLogOpen(is);
		}
		//对于初始化之前的set认为不合法
	}
	@Override
	public void initSdk(Context context, String appId, String appKey, IGPSDKInitObsv observer) {
		Log.i(TAG, "invoke guopan init");
		// The public overload always passes true for the auto-update flag.
		initSdk(context,appId,appKey,observer,true);
	}

	private void initSdk(Context context, String appId, String appKey, IGPSDKInitObsv observer,boolean isAutoUpdate){
		// Stores the Application taken from the context's application context; GPSDKPlugin's asset
		// check and setLogOpen both read it later, so this must happen before the manager is asked
		// to init.
		ApplicationUtils.setYourApplication((Application) context.getApplicationContext());
		GPSDKPluginManager.getInstance().initSdk(context,appId,appKey,observer);
	}

	@Override
	public void login(Context context, IGPUserObsv observer) {
		Log.i(TAG, "invoke guopan login");
		GPSDKPluginManager.getInstance().login(context, observer);
	}

	@Override
	public void login(Activity context, IGPUserObsv observer) {
		Log.i(TAG, "invoke guopan login");
		GPSDKPluginManager.getInstance().login(context, observer);
	}
	
	@Override
	public void reLogin(Context context, IGPUserObsv observer) {
		//switch user or relogin
		GPSDKPluginManager.getInstance().reLogin(context, observer);
	}

	@Override
	public void buy(GPSDKGamePayment cppPay, IGPPayObsv iObserver) {
		Log.i(TAG, "invoke guopan buy");
		GPSDKPluginManager.getInstance().buy(cppPay,iObserver);
	}

	@Override
	public void createPlayerInfo(GPSDKPlayerInfo info,IGPUploadPlayerInfoObsv iObserver) {
		GPSDKPluginManager.getInstance().uploadPlayerInfo(info,iObserver);
	}

	@Override
	public void uploadPlayerInfo(GPSDKPlayerInfo info,IGPUploadPlayerInfoObsv iObserver) {
		GPSDKPluginManager.getInstance().uploadPlayerInfo(info,iObserver);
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
	public void exit(IGPExitObsv observer) {
		GPSDKPluginManager.getInstance().exit(observer);
	}
	
	@Override
	public void configure(int type) {
		GPSDKPluginManager.getInstance().configure(type);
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
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		GPSDKPluginManager.getInstance().onActivityResult(activity, requestCode, resultCode, data);
	}
	
	/**
	 * onStart is forwarded here even though IGPSDKPlugin declares no such callback.
	 */
	@Override
	public void onStart(Activity activity){
		GPSDKPluginManager.getInstance().onStart(activity);
	}

	/**
	 * The lifecycle methods pass the host Activity straight to the manager, so the game has to
	 * call each from the matching Activity callback for the plugin to see that event.
	 */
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
