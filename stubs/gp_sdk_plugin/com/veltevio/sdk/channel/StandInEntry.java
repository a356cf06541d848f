/*
 * Stand-in for the channel plugin's entry (the channel's sign-in and billing service is not
 * rebuilt): it signs nobody in and every purchase answers unpaid. Packed as the dex files of
 * src/main/assets/gp_sdk_plugin.apk by stubs/gp_sdk_plugin/build.sh.
 */
package com.veltevio.sdk.channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.veltevio.sdk.access.GPSDKGamePayment;
import com.veltevio.sdk.access.GPSDKPlayerInfo;
import com.veltevio.sdk.access.GPUploadPlayerInfoResult;
import com.veltevio.sdk.access.IGPExitObsv;
import com.veltevio.sdk.access.IGPPayObsv;
import com.veltevio.sdk.access.IGPSDKInitObsv;
import com.veltevio.sdk.access.IGPUploadPlayerInfoObsv;
import com.veltevio.sdk.access.IGPUserObsv;
import com.veltevio.sdk.plugin.inter.share.IBuyEntry;
import com.veltevio.sdk.plugin.inter.share.IExitEntry;
import com.veltevio.sdk.plugin.inter.share.IFloatEntry;
import com.veltevio.sdk.plugin.inter.share.IGetAccountNameEntry;
import com.veltevio.sdk.plugin.inter.share.IGetLoginTokenEntry;
import com.veltevio.sdk.plugin.inter.share.IGetLoginUinEntry;
import com.veltevio.sdk.plugin.inter.share.IGetVersionEntry;
import com.veltevio.sdk.plugin.inter.share.IInitEntry;
import com.veltevio.sdk.plugin.inter.share.IIsLoginEntry;
import com.veltevio.sdk.plugin.inter.share.ILoginEntry;
import com.veltevio.sdk.plugin.inter.share.ILogoutEntry;
import com.veltevio.sdk.plugin.inter.share.ISetLogOpenEntry;

public class StandInEntry implements IInitEntry, ILoginEntry, IBuyEntry, IExitEntry, IFloatEntry,
        IIsLoginEntry, IGetLoginTokenEntry, IGetLoginUinEntry, IGetAccountNameEntry, ILogoutEntry,
        ISetLogOpenEntry, IGetVersionEntry {
    public static final int SUCCESS = 0;
    public static final int FAILED = 1;

    public StandInEntry(Context context) {
    }

    public void initSdk(Context context, String appId, String appKey, IGPSDKInitObsv observer, boolean isAutoUpdate,
            int config) {
        observer.onInitFinish(SUCCESS);
    }

    public void login(Context context, IGPUserObsv observer) {
        observer.onFinish(FAILED);
    }

    public void reLogin(Context context, IGPUserObsv observer) {
        observer.onFinish(FAILED);
    }

    public void uploadPlayerInfo(GPSDKPlayerInfo info, IGPUploadPlayerInfoObsv observer) {
        GPUploadPlayerInfoResult result = new GPUploadPlayerInfoResult();
        result.mResultCode = FAILED;
        observer.onUploadFinish(result);
    }

    public void buy(GPSDKGamePayment payment, IGPPayObsv observer) {
        observer.onPayFinish(FAILED);
    }

    public void exit(IGPExitObsv observer) {
        observer.onExitFinish(SUCCESS);
    }

    public void startFloatView(boolean show) {
    }

    public boolean isLogin() {
        return false;
    }

    public String getLoginToken() {
        return null;
    }

    public String getLoginUin() {
        return null;
    }

    public String getAccountName() {
        return null;
    }

    public void logout() {
    }

    public void setLogOpen(boolean isOpen) {
    }

    public void onNewIntent(Activity activity) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onStart(Activity activity) {
    }

    public void onCreate(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onStop(Activity activity) {
    }
}
