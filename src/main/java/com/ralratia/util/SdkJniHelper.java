/*
 * Static bridge between native game code and a pluggable SDK implementation. Requests coming from
 * native code are reposted to the Android UI thread and forwarded to the SdkJniInterface
 * registered by initSDK. The underscore-prefixed callbacks are reposted to the Cocos2d-x GL thread
 * and handed to native methods. Both directions go through the shared static context and
 * sdkInterface, so initSDK must run before any other call. The SDK implementation normally reaches
 * the callbacks through the static helpers on SdkJniInterface.
 */
package com.ralratia.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import org.cocos2dx.lib.Cocos2dxActivity;

public class SdkJniHelper {
	private static final String TAG = "SdkJniHelper";
	/**
	 * Activity used to post work to the UI and GL threads; it stays null until initSDK runs.
	 */
	private static Cocos2dxActivity context = null;
	/**
	 * Set by the first initSDK call and never replaced afterwards.
	 */
	private static SdkJniInterface sdkInterface = null;
	
	/**
	 * On the first call the given interface is stored and initialised. On any later call the
	 * argument is ignored and the stored interface only receives the current activity.
	 */
	public static void initSDK(SdkJniInterface _sdk , String channelId, boolean isDebug){
		SdkJniInterface oldInter = sdkInterface;
		if(oldInter == null){
			sdkInterface = _sdk;			
		}
		
		// Refreshed on every call, so a recreated activity replaces the old one both here and in
		// the stored interface.
		context = Cocos2dxActivity.getContext();
		sdkInterface.context = Cocos2dxActivity.getContext();
		
		// an interface set by an earlier call only needs the GL view reloaded
		if(oldInter != null){
			context.switchToReloadGlView();
		} else {
			sdkInterface.initSDK(channelId , isDebug);	
		}
	}
	
	public static SdkJniInterface getSdkInterface(){
		return sdkInterface;
	}
	
	public static void closeGame() {
	}
	
	public static void exitSDK(final boolean isExit) {
		// Each forwarding method below queues its work on the UI thread, so the SDK implementation
		// always runs there whatever thread called in, and the captured final arguments are passed
		// through unchanged.
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				sdkInterface.exitSDK(isExit);
			}
		});
	}
	
	public static void login(final String serverID) {
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				sdkInterface.login(serverID);
			}
		});
	}
	
	public static void logout(){
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				sdkInterface.logout();
			}
		});
	}
	
	public static void enterGame(final String server_id,
			final String server_name,
			final String role_id,
			final String role_name,
			final String role_level,
			final String customInfo){
		
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {					
				sdkInterface.enterGame(server_id, server_name, role_id, role_name,
						role_level,customInfo);
			}
		});
	}
	
	public static void SDKEventLog(final String server_id,
			final String server_name,
			final String role_id,
			final String role_name,
			final String role_level,
			final String customInfo,
			final int type){
		
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {					
				sdkInterface.SDKEventLog( server_id,
						 server_name,
						 role_id,
						 role_name,
						 role_level,
						 customInfo,
						 type);
			}
		});
	}

	public static void pay(final int amount,
			final String server_id,
			final String server_name,
			final String role_id,
			final String role_name,
			final String role_level,
			final String customInfo,
			final String rechargeNotifyUrl,
			final String OrderNumber,
			final int optional,
			final int unit){

		context.runOnUiThread(new Runnable() {

			@Override
            public void run() {
                int _unit = unit==0 ? 1 : unit ;
                int _amount = (amount/_unit) * 10;
                sdkInterface.pay( amount,
                        server_id,
                        server_name,
                        role_id,
                        role_name,
                        role_level,
                        customInfo,
                        rechargeNotifyUrl,
                        OrderNumber,
                        optional);
            }
		});
	}
	
	public static void upgrade(final String server_id,
			final String role_name,
			final String role_Level){
		
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				sdkInterface.upgrade(server_id,
						role_name,
						role_Level);
			}
		});
	}	
	
	public static void Updating(final String updateDataId){	
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				sdkInterface.Updating(updateDataId);
			}
		});
	}
	
	public static void Updated(final String updateDataId,
			final String updateProgress,
			final boolean updateIsSuccess)
	{	
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				sdkInterface.Updated(updateDataId,updateProgress,updateIsSuccess);
			}
		});
	}	
	
	public static void GyManage(final int id, final String retMsg){
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				sdkInterface.GyManage(id, retMsg);
			}
		});	
	}
	
	public static void _initCallBack(final String retCode,final String retMsg){
		// Each callback below is queued on the GL thread, so native code receives SDK results on
		// the thread that runs the game loop, whichever thread the SDK reported from.
		context.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				initCallBack(retCode, retMsg);				
			}
		});
	}
	
	/**
	 * Implemented in the native library; like every native method here it is only invoked from a
	 * runnable on the GL thread.
	 */
	private static native void initCallBack(String code,String msg);
	
	
	private static String getMetaDataValue(String name) {
		Object value = null;
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (applicationInfo != null && applicationInfo.metaData != null) {
				value = applicationInfo.metaData.get(name);
				
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not read the name in the manifest file.", e);
		}
		
		if (value == null) {
			throw new RuntimeException("The name '" + name + "' is not defined in the manifest file's meta data.");
		}
		
		return value.toString();
	}

	public static void _exitCallBack(final String retCode,final String retMsg){

		context.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				exitCallBack(retCode, retMsg);				
			}
		});
	}
	
	private static native void exitCallBack(String code,String msg);
	
	public static void _loginCallBack(final String userCode,final String userName,final String sid){
		context.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				loginCallBack(userCode, userName, sid);				
			}
		});
	}	
	
	private static native void loginCallBack(String code, String msg, String sid);
	
	public static void _logoutCallBack(final String retCode,final String retMsg){

		context.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				logoutCallBack(retCode, retMsg);				
			}
		});
	}
	
	private static native void logoutCallBack(String userCode,String userName);
	
	public static void _payCallBack(final String retCode,final String retMsg){

		context.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				payCallBack(retCode, retMsg);				
			}
		});
	}
	
	private static native void payCallBack(String orderid,String attach);
	
	
	/**
	 * Forwards the five strings to the native side unchanged and in the same order.
	 */
	public static void _portUsable( final String logoutgy,
			 final String usercenter,
			 final String guard,
			 final String autonym,
			 final String tuichu){
		

		context.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				portUsable(logoutgy, usercenter, guard, autonym, tuichu);				
			}
		});
	}
	
	private static native void portUsable( String logoutgy,
			String usercenter, String guard, String autonym, String tuichu);

	public static void loginToSDK(final String uid) {
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				sdkInterface.loginToSDK(uid);
			}
		});
	}

	public static void loginExData(final String userID,final String token,final String strCustomInfo) {
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				sdkInterface.loginExData(userID, token, strCustomInfo);
			}
		});
	}

	/**
	 * Passes info to the native payExData on the GL thread.
	 */
	public static void _PlayExData(final String info) {
		context.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				payExData(info);				
			}
		});
	}
	
	private static native void payExData(String info);
}
