/*
 * Connects the game's SDK interface to QuickSDK. initSDK registers notifiers that turn QuickSDK
 * init, login, logout, account-switch and exit results into the inherited game callbacks, then
 * starts the SDK. The other overrides pass game requests (login, logout, exit, payment, role
 * updates) to QuickSDK's User, Payment and Sdk singletons, using FireJudge's context. enterGame
 * and SDKEventLog parse role details from a JSON string into fields kept on the instance, and pay
 * reuses the VIP level, balance and party name cached by whichever of those two ran last. The
 * isLogin flag, set by the login and logout notifiers, decides whether a new login is reported as
 * an account change.
 */
package com.ralratia.FireJudge;

import android.util.Log;

import com.ralratia.util.SdkJniInterface;
import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class NoSdkJniHelper extends SdkJniInterface {
    private String fingerprint = "";
    private String serverId = "";
    private String serverName = "";
    private String roleid = "";
    private String rolename = "";
    private String roleLevel = "1";
    /**
     * roleVipLevel, roleMoney and rolePartyName are the only cached values pay reads. Before any
     * enterGame or SDKEventLog call, pay sends an empty VIP level, a balance of "0" and an empty
     * party name.
     */
    private String roleVipLevel = "";
    private String roleMoney = "0";
    private String rolePartyName="";
    private String cpid = "YOUR_CP_ID";
    private String gameid = "YOUR_GAME_ID";
    private String md5key = "YOUR_MD5_KEY";
    private boolean close = true;
    private static final String TAG = "NoSdkJniHelper";
    /**
     * Becomes true after the first successful login and false again after a logout notification.
     * It lets the login notifier tell a fresh login from a repeat login, which must first be
     * reported as a logout.
     */
    private boolean isLogin = false;
   boolean isLandscape = true;

    @Override
    public void initSDK(String channelId, boolean isDebug) {
        Log.d(TAG, "initSDK");
        System.out.println("============1=============");
        // Every notifier is set before Sdk.init runs at the end of this method, so all handlers
        // are in place when the SDK starts reporting results.
        QuickSDK.getInstance().setIsLandScape(isLandscape);
        QuickSDK.getInstance().setInitNotifier(new InitNotifier() {
            @Override
            public void onSuccess() {
                // A successful initialisation moves the Cocos2d-x activity on to its update view.
                Cocos2dxActivity context = Cocos2dxActivity.getContext();
                context.switchToUpdateView();
            }

            @Override
            public void onFailed(String message, String trace) {
            }
        });
        QuickSDK.getInstance().setLoginNotifier(new LoginNotifier() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                if (userInfo != null) {
                    // A login that arrives while already logged in is reported as a logout
                    // followed by a login, so the game sees the previous session end before the
                    // new one starts. A null userInfo is ignored.
                    if (isLogin) {
                        _logoutCallBack(SDK_LOGOUT_SUCCESS, "success");
                        _loginCallBack(userInfo.getUID(), userInfo.getUserName(), userInfo.getToken());
                    } else {
                        _loginCallBack(userInfo.getUID(), userInfo.getUserName(), userInfo.getToken());
                        isLogin = true;
                    }
                }
            }

            @Override
            public void onFailed(String message, String trace) {
            }

            @Override
            public void onCancel() {
            }
        });
        QuickSDK.getInstance().setLogoutNotifier(new LogoutNotifier() {
            @Override
            public void onSuccess() {
                // Clearing isLogin here means the next login is reported without a preceding
                // logout.
                _logoutCallBack(SDK_LOGOUT_SUCCESS, "success");
                isLogin = false;
            }

            @Override
            public void onFailed(String message, String trace) {
            }
        });
        QuickSDK.getInstance().setSwitchAccountNotifier(new SwitchAccountNotifier() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                // Unlike the login notifier, an account switch always reports a logout and then a
                // login, and it leaves isLogin as it is.
                if (userInfo != null) {
                    _logoutCallBack(SDK_LOGOUT_SUCCESS, "success");
                    _loginCallBack(userInfo.getUID(), userInfo.getUserName(), userInfo.getToken());
                }
            }

            @Override
            public void onFailed(String message, String trace) {
            }

            @Override
            public void onCancel() {
            }
        });
        QuickSDK.getInstance().setPayNotifier(new PayNotifier() {
            @Override
            public void onSuccess(String sdkOrderID, String cpOrderID, String extrasParams) {
            }

            @Override
            public void onFailed(String cpOrderID, String message, String trace) {
            }

            @Override
            public void onCancel(String cpOrderID) {
            }
        });
        QuickSDK.getInstance().setExitNotifier(new ExitNotifier() {
            @Override
            public void onSuccess() {
                // The game is told of the exit before the FireJudge activity is finished.
                _exitCallBack(SDK_EXIT_SUCCESS, "success");
                FireJudge.getContext().finish();
            }

            @Override
            public void onFailed(String message, String trace) {
            }
        });
        Sdk.getInstance().init(FireJudge.getContext(), "YOUR_PRODUCT_CODE", "YOUR_PRODUCT_KEY");
    }

    @Override
    public void exitSDK(boolean isExit) {
        // When QuickSDK shows its own exit dialog, the exit goes through the SDK and ends in the
        // ExitNotifier registered in initSDK. Otherwise message 1 is posted to FireJudge.hander.
        if(QuickSDK.getInstance().isShowExitDialog()){
            Sdk.getInstance().exit(FireJudge.getContext());
        }else{
            FireJudge.hander.sendEmptyMessage(1);
        }
    }

    @Override
    public void upgrade(String server_id, String role_name, String role_Level) {
    }


    @Override
    public void login(String serverID) {
        // The login result arrives later through the LoginNotifier set in initSDK, not as a return
        // value.
        User.getInstance().login(FireJudge.getContext());
    }

	@Override
	public void logout() {
		User.getInstance().logout(FireJudge.getContext());
	}

    @Override
    public void enterGame(String server_id, String server_name,String role_id,
            String role_name, String role_level, String customInfo) {
        serverId = server_id;
        serverName = server_name;
        rolename = role_name;
        roleid = role_id;
        roleLevel = role_level;
        // The three JSON-derived values are cleared first, so a failed parse leaves empty strings
        // instead of the values from the previous role.
        roleVipLevel = "";
        roleMoney = "";
        rolePartyName="";

        try {
            // customInfo is expected to be a JSON object with roleVipLevel, roleMoney and
            // roleParty keys. They are read in that order, and JSONObject.get throws on the first
            // missing key. For example, {"roleVipLevel":3} sets roleVipLevel to "3" and leaves the
            // other two empty. The exception is only printed, and the role is still sent.
            JSONObject json = new JSONObject(customInfo);
            roleVipLevel = json.get("roleVipLevel").toString();
            roleMoney = json.get("roleMoney").toString();
            rolePartyName = json.get("roleParty").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        GameRoleInfo roleInfo = new GameRoleInfo();
        roleInfo.setServerID(serverId);
        roleInfo.setServerName(serverName);
        roleInfo.setGameRoleName(rolename);
        roleInfo.setGameRoleID(roleid);
        roleInfo.setGameUserLevel(roleLevel);
        roleInfo.setVipLevel(roleVipLevel);
        roleInfo.setGameBalance(roleMoney);
        roleInfo.setPartyName(rolePartyName);
        // Sends the role with the flag false; SDKEventLog sends the same data with true when type
        // is 0.
        User.getInstance().setGameRoleInfo(FireJudge.getContext(), roleInfo, false);
    }

    @Override
    public void pay(int amount, String server_id, String server_name,String role_id, String role_name, String role_level, String customInfo, String rechargeNotifyUrl,String OrderNumber, int optional) {

        // Role identity comes from the arguments, but the VIP level, balance and party name come
        // from the fields cached by the last enterGame or SDKEventLog call.
        GameRoleInfo roleInfo = new GameRoleInfo();
        roleInfo.setServerID(server_id);
        roleInfo.setServerName(server_name);
        roleInfo.setGameRoleName(role_name);
        roleInfo.setGameRoleID(role_id);
        roleInfo.setGameUserLevel(role_level);
        roleInfo.setVipLevel(roleVipLevel);
        roleInfo.setGameBalance(roleMoney);
        roleInfo.setPartyName(rolePartyName);
        OrderInfo orderInfo = new OrderInfo();
        // The caller's order number becomes the CP order ID that the PayNotifier callbacks carry
        // back.
        orderInfo.setCpOrderID(OrderNumber);
        orderInfo.setGoodsName("元宝");
        // The goods count is ten per unit of amount, so amount 6 gives a count of 60. The int
        // multiplication wraps for amounts above 214748364.
        orderInfo.setCount(amount*10);
        orderInfo.setAmount(amount);
        orderInfo.setGoodsID("1");
        orderInfo.setExtrasParams("透传参数");
        Payment.getInstance().pay(FireJudge.getContext(), orderInfo, roleInfo);
    }

	@Override
	public void Updating(String updateDataId) { 
        try {
            HashMap<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("updateDataId", updateDataId);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
	}

	@Override
	public void Updated(String updateDataId, String updateProgress, boolean updateIsSuccess) {

	}

	@Override
	public void SDKEventLog(String server_id, String server_name, String role_id, String role_name, String role_level, String customInfo, int type) {
		// Refreshes the same cached role fields as enterGame, with the same clearing and
		// partial-parse behaviour, before acting on type.
		serverId = server_id;
        serverName = server_name;
        rolename = role_name;
        roleid = role_id;
        roleLevel = role_level;
        roleVipLevel = "";
        roleMoney = "";
        rolePartyName="";

        try {
            JSONObject json = new JSONObject(customInfo);
            roleVipLevel = json.get("roleVipLevel").toString();
            roleMoney = json.get("roleMoney").toString();
            rolePartyName = json.get("roleParty").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }



		// Types 0 and 1 send identical role info and differ only in the boolean passed to
		// setGameRoleInfo: true for 0, false for 1. Any other type only updates the cached fields.
		switch (type) {
        case 0:
            // Exceptions from building or sending the role are logged here and not rethrown to the
            // caller.
            try {
                GameRoleInfo roleInfo = new GameRoleInfo();
                roleInfo.setServerID(serverId);
                roleInfo.setServerName(serverName);
                roleInfo.setGameRoleName(rolename);
                roleInfo.setGameRoleID(roleid);
                roleInfo.setGameUserLevel(roleLevel);
                roleInfo.setVipLevel(roleVipLevel);
                roleInfo.setGameBalance(roleMoney);
                roleInfo.setPartyName(rolePartyName);


                User.getInstance().setGameRoleInfo(FireJudge.getContext(), roleInfo, true);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
			break;
        case 1:
            try {
                GameRoleInfo roleInfo1 = new GameRoleInfo();
                roleInfo1.setServerID(serverId);
                roleInfo1.setServerName(serverName);
                roleInfo1.setGameRoleName(rolename);
                roleInfo1.setGameRoleID(roleid);
                roleInfo1.setGameUserLevel(roleLevel);
                roleInfo1.setVipLevel(roleVipLevel);
                roleInfo1.setGameBalance(roleMoney);
                roleInfo1.setPartyName(rolePartyName);

                User.getInstance().setGameRoleInfo(FireJudge.getContext(), roleInfo1, false);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
                break;
		default:
			break;
		}
	}


}
