/*
 * Base class for a platform SDK adapter driven by SdkJniHelper. Subclasses must implement initSDK,
 * login and pay. Every other request has a default that either does nothing or, for exit and
 * logout, reports success straight back. Results go to native code through the static underscore
 * helpers, which delegate to SdkJniHelper so they are queued onto the GL thread whatever thread
 * the SDK calls them from.
 */
package com.ralratia.util;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;

public abstract class SdkJniInterface {
	/**
	 * Result codes passed as retCode; several outcomes share "0", so a code's meaning depends on
	 * which callback carries it.
	 */
	public static final String SDK_INIT_SUCCESS = "0";
	public static final String SDK_INIT_SUCCESS_CHANNEL = "100011";
	public static final String SDK_EXIT_SUCCESS = "0";
	public static final String SDK_LOGOUT_SUCCESS = "0";
	public static final String SDK_LOGOUT_SUCCESS_NOLOGIN = "100012";
	public static final String SDK_PAY_SUCCESS = "0";
	public static final String SDK_PAY_SHOW_MSG = "-1001";
	
	/**
	 * Assigned by SdkJniHelper.initSDK before initSDK is called on this object, so subclasses can
	 * use it from initSDK onward.
	 */
	public Cocos2dxActivity context = null;
	
	public abstract void initSDK(final String channelId , boolean isDebug);
	public abstract void login(String serverID);
	public abstract void pay(final int amount,
								final String server_id,
			                    final String server_name,
								final String role_id,
								final String role_name,
								final String role_level,
								final String customInfo,
								final String rechargeNotifyUrl,
								final String OrderNumber,
								final int tipoff);
	
	/**
	 * The default exit shows nothing and reports success immediately, whatever isExit says.
	 */
	public void exitSDK(boolean isExit){
		_exitCallBack(SDK_EXIT_SUCCESS,"success");
	}
	
	/**
	 * The default logout reports success at once without contacting any SDK.
	 */
	public void logout(){
		Log.e("logout 00000","===========");
		_logoutCallBack(SDK_LOGOUT_SUCCESS,"success");
	}
	
	public void enterGame(final String server_id,
			final String server_name,
			final String role_id,
			final String role_name,
			final String role_level,
			final String customInfo){}
	
	public void upgrade(final String server_id, 
			final String role_name,
			final String role_Level){}
	
	public void Updating(final String updateDataId){}
	public void GyManage(final int id, final String retMsg){}
	public void Updated(final String updateDataId, 
			final String updateProgress, 
			final boolean updateIsSuccess)
	{}
	
	public void loginToSDK(String uid){}

	public void loginExData(String userID,String token,String strCustomInfo){}

	public void SDKEventLog(final String server_id,
			final String server_name,
			final String role_id,
			final String role_name,
			final String role_level,
			final String customInfo,
			final int type){}
	
	public static void _initCallBack(String retCode,String retMsg){
		SdkJniHelper._initCallBack(retCode, retMsg);
	}
	
	public static void _exitCallBack(String retCode,String retMsg){
		SdkJniHelper._exitCallBack(retCode, retMsg);
	}
	
	public static void _loginCallBack(String userCode,String userName,String sid){
		SdkJniHelper._loginCallBack(userCode, userName, sid);
	}	
	
	
	public static void _logoutCallBack(String retCode,String retMsg){
		SdkJniHelper._logoutCallBack(retCode, retMsg);		
	}
	
	public static void _payCallBack(String retCode,String retMsg){
		SdkJniHelper._payCallBack(retCode, retMsg);
	}	
	
	public static void _portUsable(String logoutgy,
			String usercenter, String guard, String autonym, String tuichu){	
		SdkJniHelper._portUsable(logoutgy, usercenter, guard, autonym, tuichu);
	}
		
}
