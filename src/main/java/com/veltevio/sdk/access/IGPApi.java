/*
 * The game-facing API of the channel SDK. It covers initialization, login and relogin, purchase,
 * creating and uploading player info, session queries, logout, exit, a configuration switch and
 * the channel's name. Calls that take an observer report their outcome through it. It also
 * declares hooks for the host activity's lifecycle events, new intents and activity results.
 */
package com.veltevio.sdk.access;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The GP channel SDK's API for a game (GPApi).
 */
public interface IGPApi {
	String getVersion();

	void setLogOpen(boolean isOpen);

	void initSdk(Context context, String appId, String appKey, IGPSDKInitObsv observer);

	void login(Context context, IGPUserObsv observer);

	void login(Activity activity, IGPUserObsv observer);

	void reLogin(Context context, IGPUserObsv observer);

	void buy(GPSDKGamePayment payment, IGPPayObsv observer);

	void createPlayerInfo(GPSDKPlayerInfo info, IGPUploadPlayerInfoObsv observer);

	void uploadPlayerInfo(GPSDKPlayerInfo info, IGPUploadPlayerInfoObsv observer);

	boolean isLogin();

	String getLoginToken();

	String getLoginUin();

	void logout();

	String getAccountName();

	void exit(IGPExitObsv observer);

	void configure(int type);

	String getChannelName();

	void onNewIntent(Activity activity);

	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

	void onStart(Activity activity);

	void onCreate(Activity activity);

	void onDestroy(Activity activity);

	void onPause(Activity activity);

	void onRestart(Activity activity);

	void onResume(Activity activity);

	void onStop(Activity activity);
}
