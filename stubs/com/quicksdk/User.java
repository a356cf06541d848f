/* Stand-in for QuickSDK (sign-in and billing service, not rebuilt): see QuickSDK.java. */
package com.quicksdk;

import android.app.Activity;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;

/** Signs in the account a test set, or nobody; keeps the last role report. */
public class User {
    private static final User instance = new User();
    private UserInfo account;
    private GameRoleInfo lastRoleInfo;
    private boolean lastRoleIsNew;

    public static User getInstance() {
        return instance;
    }

    public void setAccount(UserInfo account) {
        this.account = account;
    }

    public void login(Activity activity) {
        if (account == null) {
            QuickSDK.getInstance().loginNotifier.onFailed("no account", "");
        } else {
            QuickSDK.getInstance().loginNotifier.onSuccess(account);
        }
    }

    public void logout(Activity activity) {
        QuickSDK.getInstance().logoutNotifier.onSuccess();
    }

    /** The account switch a user makes in the SDK's own UI. */
    public void switchAccount(UserInfo newAccount) {
        account = newAccount;
        QuickSDK.getInstance().switchAccountNotifier.onSuccess(newAccount);
    }

    public void setGameRoleInfo(Activity activity, GameRoleInfo roleInfo, boolean isCreateRole) {
        lastRoleInfo = roleInfo;
        lastRoleIsNew = isCreateRole;
    }

    public GameRoleInfo getLastRoleInfo() {
        return lastRoleInfo;
    }

    public boolean isLastRoleNew() {
        return lastRoleIsNew;
    }
}
