/*
 * Plugin entry role for login, relogin, player-info upload and the host activity's callbacks.
 * Unlike IGPApi it has only the Context form of login and no createPlayerInfo. Its lifecycle,
 * new-intent and activity-result hooks mirror IGPApi's one for one.
 */
package com.veltevio.sdk.plugin.inter.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.veltevio.sdk.access.GPSDKPlayerInfo;
import com.veltevio.sdk.access.IGPUploadPlayerInfoObsv;
import com.veltevio.sdk.access.IGPUserObsv;

public interface ILoginEntry extends IEntry {
	void login(Context context, IGPUserObsv observer);

	void reLogin(Context context, IGPUserObsv observer);

	void uploadPlayerInfo(GPSDKPlayerInfo info, IGPUploadPlayerInfoObsv observer);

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
