/*
 * Drives the game's engine bridge end to end under Robolectric, against GameHost's server, using
 * GameHost's call, last, requests, step and loading helpers. Each test launches a new activity.
 * guestLogin and newInstall are shared with the other test class; newInstall wipes the SDK's
 * stored preferences so that the next login acts like a fresh device.
 */
package com.belteria.ap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galtevia.sdk.Utils.DeviceInfo;
import com.galtevia.server.GalteviaServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private UnityPlayerNativeActivity game;

    @Before
    public void launch() throws Exception {
        game = GameHost.launch();
    }

    static JSONObject guestLogin() throws Exception {
        // The call string holds an engine method name and its arguments separated by |; the answer
        // is read back by its message name, LoginBack.
        GameHost.call("CY_Login|1");
        return new JSONObject(GameHost.last("LoginBack"));
    }

    /** A new install: Robolectric's app data of this test, cleared. */
    static void newInstall() {
        // Clearing the preferences file drops the stored ids, so the next login behaves as on a
        // new device.
        RuntimeEnvironment.getApplication().getSharedPreferences("GalteviaSDK", 0).edit().clear().commit();
    }

    @Test
    public void guestLoginKeepsOneUserADeviceAndTheDialogShowsUntilTheAnswer() throws Exception {
        SDKHelper.CY_Login("1");
        // The dialog is up as soon as the login starts, and it is gone once GameHost.step has let
        // the answer be handled.
        assertTrue(GameHost.loading());
        GameHost.step(() -> { });
        assertFalse(GameHost.loading());
        JSONObject first = new JSONObject(GameHost.last("LoginBack"));
        assertEquals("7", first.getString("platformId"));
        assertEquals("5", first.getString("channelId"));
        // access_token must be exactly 32 lowercase hex characters.
        assertTrue(first.getString("access_token").matches("[0-9a-f]{32}"));
        assertEquals(first.getString("uid"), guestLogin().getString("uid"));
        assertEquals(first.getString("uid"), DeviceInfo.getUserId(game));

        newInstall();
        // After the wipe the server gives a different uid, so the uid follows the stored device
        // data.
        assertNotEquals(first.getString("uid"), guestLogin().getString("uid"));
    }

    @Test
    public void transferMovesTheUserToAnotherDeviceWithIdAndPassword() throws Exception {
        String uid = guestLogin().getString("uid");
        GameHost.call("CY_MigrateID");
        JSONObject answer = new JSONObject(GameHost.last("GalteviaGetMigrateIdSuccess"));
        assertEquals(200, answer.getInt("status"));
        String migrateId = answer.getString("migrateId");
        GameHost.call("CY_MigrateID");
        // Asking a second time returns the same migrate id.
        assertEquals(migrateId, new JSONObject(GameHost.last("GalteviaGetMigrateIdSuccess")).getString("migrateId"));

        GameHost.call("CY_MigrateLogin|" + migrateId + "|");
        // Before any password is set, a transfer with an empty password fails with 401.
        assertEquals("401", GameHost.last("LoginBackFailed"));
        GameHost.call("CY_SetMigratePass|a1|a2");
        // A confirm that does not match fails and leaves the password unset.
        assertNotEquals(200, new JSONObject(GameHost.last("GalteviaIsSetMigratePassSuccess")).getInt("status"));
        assertEquals(false, GameHost.call("CY_MigratePsd"));
        GameHost.call("CY_SetMigratePass|pw|pw");
        assertEquals(200, new JSONObject(GameHost.last("GalteviaIsSetMigratePassSuccess")).getInt("status"));
        assertEquals(true, GameHost.call("CY_MigratePsd"));

        newInstall();
        GameHost.call("CY_MigrateLogin|" + migrateId + "|wrong");
        // On the new install a wrong password fails, and the right one restores the first uid.
        assertEquals("401", GameHost.last("LoginBackFailed"));
        GameHost.call("CY_MigrateLogin|" + migrateId + "|pw");
        assertEquals(uid, new JSONObject(GameHost.last("LoginBack")).getString("uid"));
    }

    @Test
    public void logoutClearsTheAccount() throws Exception {
        guestLogin();
        GameHost.call("LogOut");
        assertEquals("", GameHost.last("LogOutBack"));
        assertEquals("", DeviceInfo.getUserId(game));
    }

    @Test
    public void operationReportsAndTheHeartbeatReachTheServer() throws Exception {
        String uid = guestLogin().getString("uid");
        for (int code = 1; code <= 4; code++) {
            // Codes 1 to 4 map to the four report types. Their order is not checked, hence the set
            // below.
            GameHost.call("CY_OperationUpLoad|" + code + "|1.0.15|s1|g1|r1");
        }
        List<JSONObject> reports = GameHost.requests("report", 4);
        assertEquals(4, reports.size());
        HashSet<String> types = new HashSet<>();
        for (JSONObject report : reports) {
            types.add(report.getString("type"));
            // userId comes from the SDK's stored login, while gameUserId is the engine's argument.
            assertEquals(Arrays.asList("1.0.15", "s1", "g1", "r1", uid), Arrays.asList(report.getString("appVersion"),
                    report.getString("serverId"), report.getString("gameUserId"), report.getString("roleId"),
                    report.getString("userId")));
        }
        assertEquals(new HashSet<>(Arrays.asList("regist", "login", "tutorialBegin", "tutorialComplete")), types);

        GameHost.call("CY_LoginSuccessUpLoad|1.0.15|s1|g1|r1");
        GameHost.call("Initialize");
        // The fifth report is a heartbeat.
        assertEquals("heartBeat", GameHost.requests("report", 5).get(4).getString("type"));
    }

    @Test
    public void aLoginWithTheServerDownAnswersFailedAndTheDialogGoes() throws Exception {
        // The port is read from the configured server URL so that finally can start a new server
        // on it for the tests that follow.
        URL url = new URL(game.getString(com.otakugames.songoftime.R.string.galtevia_server_url));
        GameHost.server.stop();
        try {
            GameHost.call("CY_Login|1");
            // With the server stopped the login answers -1, and the dialog still closes.
            assertEquals("-1", GameHost.last("LoginBackFailed"));
            assertFalse(GameHost.loading());
        } finally {
            GameHost.server = new GalteviaServer(url.getPort());
        }
    }

    @Test
    public void engineQueriesAndExit() throws Exception {
        assertEquals(7, GameHost.call("GetNowSDKType"));
        assertEquals("dis", GameHost.call("GetCIType"));
        assertEquals("1.0.15", GameHost.call("GetVersion"));
        assertEquals("Belteria", GameHost.call("CY_GetPackageName"));
        // Init runs 20 times, and each time the two update addresses must be the two known ones in
        // either order.
        for (int screen = 0; screen < 20; screen++) {
            SDKHelper.Init(game, game);
            assertEquals(new HashSet<>(Arrays.asList("https://line1.login.example/LoginServer/GetLoginServer/",
                            "https://line2.login.example/LoginServer/GetLoginServer/")),
                    new HashSet<>(Arrays.asList(SDKHelper.GetNowUpdateAddr1(), SDKHelper.GetNowUpdateAddr2())));
        }
        try {
            GameHost.call("FinishGame");
            fail("the game did not end");
        } catch (GameHost.ExitCalled expected) {
            assertTrue(game.isFinishing());
        }
    }
}
