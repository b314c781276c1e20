/*
 * Checks the social-network calls that the engine makes into SDKHelper after a full launch.
 * Twitter and Facebook accounts are bound, used to log in and unbound against the server. Shares
 * go out as send intents, and tweet composer broadcasts are forwarded to the engine. Each check
 * reads the engine's answer through GameHost.last, which returns the text of the latest logged
 * UnitySendMessage for a method name, or null.
 */
package com.belteria.ap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SnsTest {
    private UnityPlayerNativeActivity game;

    @Before
    public void launch() throws Exception {
        // Runs before each test, so every test starts on a game screen with the server already
        // answering.
        game = GameHost.launch();
    }

    private static int status(String method) throws Exception {
        // The answers checked here are JSON texts that carry a numeric status, such as 200.
        return new JSONObject(GameHost.last(method)).getInt("status");
    }

    /** Bind, is bound, log in by it after a logout, unbind, and no login by it after that. */
    private static void bindLoginUnbind(String bind, String bound, String login, String unbind, String bindAnswer,
                                        String unbindAnswer) throws Exception {
        // The guest login's uid is the one that the later login by the bound account must return.
        String uid = AccountTest.guestLogin().getString("uid");
        GameHost.call(bind);
        assertEquals(200, status(bindAnswer));
        assertEquals(true, GameHost.call(bound));
        // Logging out first shows that the later login finds the user through the bound account
        // alone.
        GameHost.call("LogOut");
        GameHost.call(login);
        assertEquals(uid, new JSONObject(GameHost.last("LoginBack")).getString("uid"));
        GameHost.call(unbind);
        assertEquals(200, status(unbindAnswer));
        assertEquals(false, GameHost.call(bound));
        GameHost.call(login);
        // Once unbound, the server knows no user for that account and answers 404, which the
        // engine receives as the text "404".
        assertEquals("404", GameHost.last("LoginBackFailed"));
    }

    @Test
    public void twitterBindLoginUnbind() throws Exception {
        // Everything after the bar is passed to CY_Login as one string argument; the test pairs
        // "2" with Twitter and "3" with Facebook.
        bindLoginUnbind("CY_Twitter", "CY_isGalteviaTwitterBind", "CY_Login|2", "CY_UnBingTwitter",
                "GalteviaTwitterSuccess", "GalteviaUnBingTwitterSuccess");
    }

    @Test
    public void facebookBindLoginUnbind() throws Exception {
        bindLoginUnbind("CY_FBBind", "CY_isGalteviaFBBind", "CY_Login|3", "CY_FBUnbind",
                "GalteviaFBSuccess", "GalteviaFBUnbindSuccess");
    }

    @Test
    public void twitterShareStartsASendIntentWithTextAndImage() throws Exception {
        // GameHost.call splits on the bar, so CY_TwitterShare gets three strings: image path,
        // message and hashtag.
        GameHost.call("CY_TwitterShare|/sdcard/shot.png|msg|#tag");
        Intent share = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.twitter.android", share.getPackage());
        // For Twitter, the message and hashtag are joined with one space; in this case the text is
        // "msg #tag".
        assertEquals("msg #tag", share.getStringExtra(Intent.EXTRA_TEXT));
        // The image is attached as a file URI built from the given path.
        assertEquals(Uri.fromFile(new File("/sdcard/shot.png")), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void facebookShareSucceedsOnlyWhenAnAppTakesIt() throws Exception {
        GameHost.call("CY_FBShare|/sdcard/shot.png|msg|#tag");
        // With no installed activity taking the share, the engine is told "failed" and no loading
        // dialog stays open.
        assertEquals("failed", GameHost.last("RastarShareBack"));
        assertFalse(GameHost.loading());

        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.ShareActivity");
        packages.addActivityIfNotPresent(facebook);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(facebook, filter);
        GameHost.call("CY_FBShare|/sdcard/shot.png|msg|#tag");
        assertEquals("success", GameHost.last("RastarShareBack"));
        // Unlike the Twitter share, the Facebook text carries only the message, without the
        // hashtag.
        assertEquals("msg", shadowOf(game).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tweetComposerBroadcastsReachTheEngine() {
        String[][] results = {
                {"com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS", "success"},
                {"com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE", "failed"},
                {"com.twitter.sdk.android.tweetcomposer.TWEET_COMPOSE_CANCEL", "cancle"}};
        // An action outside the three expected ones must produce no answer at all.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.twitter.sdk.android.tweetcomposer.OTHER"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(GameHost.last("RastarShareBack"));
        for (String[] result : results) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(result[0]));
            // Idling the main looper delivers the broadcast before the answer is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(result[1], GameHost.last("RastarShareBack"));
        }
    }
}
