/*
 * Declares the contract a plugin implementation offers: SDK setup and log control, login, relogin
 * and logout with account queries, payment, player-info upload, exit, configuration and channel
 * name, plus forwarding of Activity results, new intents and lifecycle callbacks. Operations that
 * finish later report to the observer passed in rather than returning a result.
 */
package com.veltevio.sdk.plugin.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.veltevio.sdk.access.GPSDKGamePayment;
import com.veltevio.sdk.access.GPSDKPlayerInfo;
import com.veltevio.sdk.access.IGPExitObsv;
import com.veltevio.sdk.access.IGPPayObsv;
import com.veltevio.sdk.access.IGPSDKInitObsv;
import com.veltevio.sdk.access.IGPUploadPlayerInfoObsv;
import com.veltevio.sdk.access.IGPUserObsv;

public interface IGPSDKPlugin {
	
	String getVersion();
	
	void setLogOpen(boolean is);
	
	void initSdk(Context context, String appId, String appKey, IGPSDKInitObsv obsv, boolean b);
	
	void login(Context context, IGPUserObsv observer);
	
	void reLogin(Context context, IGPUserObsv observer);
		
	/**
	 * The payment details travel in the payment object, and the outcome reaches the pay observer
	 * instead of a return value.
	 */
	void buy(GPSDKGamePayment cppPay, IGPPayObsv iObserver);
	
	boolean isLogin();
	
	String getLoginToken();
	
	String getLoginUin();
	
	void logout();
	
	String getAccountName();
	
	void uploadPlayerInfo(GPSDKPlayerInfo info,IGPUploadPlayerInfoObsv iObserver);
	
	void exit(IGPExitObsv observer);
	
	void configure(int type);
	
	String getChannelName();
	
	/**
	 * Only the Activity is passed, not the new Intent itself.
	 */
	void onNewIntent(Activity activity);
	
	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
	
	//some method called by the application
	void onCreate(Activity activity);
	void onDestroy(Activity activity);
	void onPause(Activity activity);
	void onRestart(Activity activity);
	void onResume(Activity activity);
	void onStop(Activity activity);
	
}
