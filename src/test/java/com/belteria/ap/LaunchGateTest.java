/*
 * Exercises the launcher activity's gate. With the expansion file in place and the permission
 * granted, it starts the game screen. Without the file, it shows a dialog whose button ends the
 * process. A denied permission leads either to a rationale dialog that asks again or to a dialog
 * that opens the app's system settings page. GameHost presses the gate's first dialog button and
 * answers the permission request, and GameHost.step turns System.exit into ExitCalled so the test
 * can catch it.
 */
package com.belteria.ap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchGateTest {

    @Test
    public void withTheExpansionFileTheGameScreenStarts() throws Exception {
        // The file must be placed before the gate runs; otherwise the gate takes the missing-data
        // path that the next test covers.
        GameHost.placeExpansionFile();
        QiDongActivity gate = GameHost.launchGate();
        GameHost.answerPermission(gate, true);
        assertTrue(startedGameScreen(gate));
    }

    private static boolean startedGameScreen(QiDongActivity gate) {
        // Drains the started intents in order and skips any whose component is not the game
        // screen; a null component is skipped too.
        for (Intent started; (started = shadowOf(gate).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null
                    && started.getComponent().getClassName().equals(UnityPlayerNativeActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void withoutTheExpansionFileTheDataDamagedButtonEndsTheGame() {
        QiDongActivity gate = GameHost.launchGate();
        GameHost.answerPermission(gate, true);
        AlertDialog damaged = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("データ不完全", shadowOf(damaged).getTitle());
        assertFalse(startedGameScreen(gate));
        try {
            // step installs a SecurityManager whose checkExit throws ExitCalled, so fail is
            // reached only if the button never calls System.exit.
            GameHost.step(() -> damaged.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
            fail("the button did not end the game");
        } catch (GameHost.ExitCalled expected) {
            // isFinishing being true shows that the gate called finish() before the exit.
            assertTrue(gate.isFinishing());
        }
    }

    @Test
    public void aDenialShowsTheRationaleWhenTheSystemSaysSoElseTheSettingsDialog() {
        QiDongActivity gate = GameHost.launchGate();
        // The rationale flag on the shadow package manager picks the branch after a denial; true
        // here selects the rationale dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        GameHost.answerPermission(gate, false);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(rationale).getMessage().toString().contains("ゲーム更新データ"));
        GameHost.step(() -> rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        // The rationale button must request again with request code 1, which is the same code that
        // answerPermission reports back.
        assertEquals(1, shadowOf(gate).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, false);
        GameHost.answerPermission(gate, false);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(settings).getMessage().toString().contains("端末のアプリ設定"));
        GameHost.step(() -> settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        Intent started = shadowOf(gate).getNextStartedActivity();
        // Other intents may have been started before the settings one, so the loop skips until it
        // finds the application-details action.
        while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(started.getAction())) {
            started = shadowOf(gate).getNextStartedActivity();
        }
        // The settings page is opened for this app, through a package: URI built from the
        // application id.
        assertEquals("package:com.otakugames.songoftime", started.getDataString());
    }
}
