/*
 * Drives SdkJniHelper's static entry points the way native game code would and checks what comes
 * back. The results are the login, logout and exit callbacks recorded by ShadowSdkJniHelper and
 * the role and order details kept by User and Payment. Each test resets the shadow's state, builds
 * FireJudge, clears the account and turns off QuickSDK's exit dialog. Callbacks arrive
 * asynchronously, so tests read them with ShadowSdkJniHelper.await, which waits for a given count.
 * The login tests show that a second login with an active account, and an account switch, each
 * produce a logout followed by a fresh login.
 */
package com.ralratia.FireJudge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.entity.UserInfo;
import com.ralratia.util.SdkJniHelper;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The game's native calls into SdkJniHelper, through NoSdkJniHelper and QuickSDK, and back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkJniHelper.class)
public class SdkBridgeTest {
    /**
     * Custom role info, parsed into VIP level 3, balance 500 and party Dawn, as the role and pay
     * tests check.
     */
    private static final String ROLE_JSON = "{\"roleVipLevel\":3,\"roleMoney\":500,\"roleParty\":\"Dawn\"}";
    private final UserInfo alice = new UserInfo("u1", "alice", "t1");
    private FireJudge game;

    @Before
    public void startGame() {
        // Must come before the activity is built, so the game starts with no recorded callbacks
        // and cleared static fields.
        ShadowSdkJniHelper.reset();
        game = Robolectric.buildActivity(FireJudge.class).setup().get();
        User.getInstance().setAccount(null);
        // With the dialog off, exit goes through the game's own handler unless a test turns the
        // dialog back on.
        QuickSDK.getInstance().setShowExitDialog(false);
    }

    @Test
    public void loginReachesTheGameAndASecondLoginIsLogoutThenLogin() throws Exception {
        User.getInstance().setAccount(alice);
        SdkJniHelper.login("s1");
        assertEquals(Arrays.asList("login u1 alice t1"), ShadowSdkJniHelper.await(1));
        SdkJniHelper.login("s1");
        // The repeated login with the same account is answered as a logout and then a login, three
        // calls in all.
        assertEquals(Arrays.asList("login u1 alice t1", "logout 0 success", "login u1 alice t1"),
                ShadowSdkJniHelper.await(3));
    }

    @Test
    public void loginWithNoAccountGivesTheGameNothing() throws Exception {
        SdkJniHelper.login("s1");
        // Gives any asynchronous callback time to arrive; await(0) then returns straight after its
        // short pause with whatever was recorded, which must be nothing.
        Thread.sleep(200);
        assertTrue(ShadowSdkJniHelper.await(0).isEmpty());
    }

    @Test
    public void logoutReachesTheGameAndTheNextLoginIsAFirstLogin() throws Exception {
        User.getInstance().setAccount(alice);
        SdkJniHelper.login("s1");
        assertEquals(Arrays.asList("login u1 alice t1"), ShadowSdkJniHelper.await(1));
        SdkJniHelper.logout();
        assertEquals(Arrays.asList("login u1 alice t1", "logout 0 success"), ShadowSdkJniHelper.await(2));
        SdkJniHelper.login("s1");
        assertEquals(Arrays.asList("login u1 alice t1", "logout 0 success", "login u1 alice t1"),
                ShadowSdkJniHelper.await(3));
    }

    @Test
    public void accountSwitchIsLogoutThenLoginWithTheNewAccount() throws Exception {
        User.getInstance().setAccount(alice);
        SdkJniHelper.login("s1");
        User.getInstance().switchAccount(new UserInfo("u2", "bob", "t2"));
        assertEquals(Arrays.asList("login u1 alice t1", "logout 0 success", "login u2 bob t2"),
                ShadowSdkJniHelper.await(3));
    }

    @Test
    public void enterGameReportsAllRoleFieldsAndEmptiesThemOnBadCustomInfo() {
        SdkJniHelper.enterGame("s1", "Server 1", "r1", "Hero", "12", ROLE_JSON);
        GameRoleInfo role = User.getInstance().getLastRoleInfo();
        assertFalse(User.getInstance().isLastRoleNew());
        assertEquals(Arrays.asList("s1", "Server 1", "r1", "Hero", "12", "3", "500", "Dawn"), Arrays.asList(
                role.getServerID(), role.getServerName(), role.getGameRoleID(), role.getGameRoleName(),
                role.getGameUserLevel(), role.getVipLevel(), role.getGameBalance(), role.getPartyName()));

        // Custom info that is not JSON still records the role, but leaves VIP level, balance and
        // party empty.
        SdkJniHelper.enterGame("s1", "Server 1", "r2", "Other", "1", "not json");
        role = User.getInstance().getLastRoleInfo();
        assertEquals("r2", role.getGameRoleID());
        assertEquals(Arrays.asList("", "", ""),
                Arrays.asList(role.getVipLevel(), role.getGameBalance(), role.getPartyName()));
    }

    @Test
    public void roleEventsReportNewAndExistingRolesOnly() {
        // Type 0 records the role and marks it new.
        SdkJniHelper.SDKEventLog("s1", "Server 1", "r1", "Hero", "1", ROLE_JSON, 0);
        assertTrue(User.getInstance().isLastRoleNew());
        assertEquals("Dawn", User.getInstance().getLastRoleInfo().getPartyName());
        // Type 1 clears the new flag and replaces the role, here with level 2.
        SdkJniHelper.SDKEventLog("s1", "Server 1", "r1", "Hero", "2", ROLE_JSON, 1);
        assertFalse(User.getInstance().isLastRoleNew());
        GameRoleInfo reported = User.getInstance().getLastRoleInfo();
        assertEquals("2", reported.getGameUserLevel());
        // Type 2 leaves the last role untouched, the same object as before.
        SdkJniHelper.SDKEventLog("s1", "Server 1", "r1", "Hero", "3", ROLE_JSON, 2);
        assertSame(reported, User.getInstance().getLastRoleInfo());
    }

    @Test
    public void payOrdersTenGoodsPerUnitWithTheLastRolesDetails() {
        SdkJniHelper.enterGame("s1", "Server 1", "r1", "Hero", "12", ROLE_JSON);
        // An amount of 6 orders 60 goods at 6.0. The custom info passed is "{}", yet the role's
        // VIP level, balance and party match the earlier enterGame.
        SdkJniHelper.pay(6, "s1", "Server 1", "r1", "Hero", "12", "{}", "", "order-9", 0, 1);
        OrderInfo order = Payment.getInstance().getLastOrder();
        assertEquals(Arrays.asList("order-9", "元宝", 60, 6.0, "1"), Arrays.asList(
                order.getCpOrderID(), order.getGoodsName(), order.getCount(), order.getAmount(), order.getGoodsID()));
        GameRoleInfo role = Payment.getInstance().getLastRoleInfo();
        assertEquals(Arrays.asList("r1", "3", "500", "Dawn"),
                Arrays.asList(role.getGameRoleID(), role.getVipLevel(), role.getGameBalance(), role.getPartyName()));
    }

    @Test
    public void exitThroughTheSdksDialog() throws Exception {
        QuickSDK.getInstance().setShowExitDialog(true);
        // With the dialog on, exit reports success and the game finishes without the main looper
        // being idled.
        SdkJniHelper.exitSDK(true);
        assertEquals(Arrays.asList("exit 0 success"), ShadowSdkJniHelper.await(1));
        assertTrue(game.isFinishing());
    }

    @Test
    public void exitThroughTheGamesOwnHandler() throws Exception {
        SdkJniHelper.exitSDK(true);
        // Through the game's own handler, nothing finishes until the main looper runs its queued
        // work.
        assertFalse(game.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("exit 0 success"), ShadowSdkJniHelper.await(1));
        assertTrue(game.isFinishing());
    }
}
