/*
 * Checks, under Robolectric, how the app works with Adjust and Firebase messaging. Lifecycle calls
 * on the launcher activity reach Adjust. The attribution listener keeps a non-organic tracker name
 * and sends it with the guest login. Push messages become notifications only while a game screen
 * exists and the body is not empty. A new push token goes with the next login. The tests drive the
 * app through GameHost and AccountTest, and they read the login bodies that GameHost collects from
 * the server's received requests.
 */
package com.belteria.ap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.adjust.sdk.AdjustAttribution;
import com.galtevia.sdk.Utils.DeviceInfo;
import com.google.firebase.messaging.RemoteMessage;
import com.otakugames.songoftime.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppAndPushTest {

    @Test
    public void activityResumeAndPauseReachAdjust() throws Exception {
        AdjustRecorder adjust = AdjustRecorder.install();
        ActivityController<QiDongActivity> gate = Robolectric.buildActivity(QiDongActivity.class).setup();
        // setup() takes the activity through create, start and resume, so exactly one resume is
        // counted before the pause below.
        assertEquals(1, adjust.resumes);
        gate.pause();
        assertEquals(1, adjust.pauses);
    }

    @Test
    public void aNonOrganicTrackerNameIsStoredAndSentWithTheLogin() throws Exception {
        AdjustRecorder adjust = AdjustRecorder.install();
        // Runs the application's onCreate again after the recorder is installed; the adjust.config
        // read below is expected to come from this run.
        RuntimeEnvironment.getApplication().onCreate();
        Context context = RuntimeEnvironment.getApplication();
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.trackerName = "Facebook Installs";
        adjust.config.onAttributionChangedListener.onAttributionChanged(attribution);
        // The later "Organic" and null names must not overwrite the stored name, since the
        // assertion below still expects the first one.
        attribution.trackerName = "Organic";
        adjust.config.onAttributionChangedListener.onAttributionChanged(attribution);
        attribution.trackerName = null;
        adjust.config.onAttributionChangedListener.onAttributionChanged(attribution);
        assertEquals("Facebook Installs", DeviceInfo.getAdjustMedia(context));

        GameHost.launch();
        AccountTest.guestLogin();
        // requests polls for up to 5 s until at least one guestLogin body has arrived; the last
        // body belongs to the login just made.
        List<JSONObject> logins = GameHost.requests("guestLogin", 1);
        assertEquals("Facebook Installs", logins.get(logins.size() - 1).getString("adjustMedia"));
    }

    private static RemoteMessage message(String title, String body) {
        Bundle bundle = new Bundle();
        // The title and body go under the gcm.n. keys, which is where RemoteMessage reads a
        // notification payload from a raw bundle.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", title);
        bundle.putString("gcm.n.body", body);
        return new RemoteMessage(bundle);
    }

    @Test
    public void aPushMessagePostsANotificationOnlyWithTheGameScreenAndABody() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // With the static mainActivity cleared, no game screen exists, so this message must post
        // nothing.
        MyFirebaseMessagingService.mainActivity = null;
        service.onMessageReceived(message("T", "B"));
        assertEquals(0, shadowOf(manager).size());

        GameHost.launch();
        // Even with the game screen running, an empty body posts no notification.
        service.onMessageReceived(message("T", ""));
        assertEquals(0, shadowOf(manager).size());
        service.onMessageReceived(message("T", "B"));
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("101", notification.getChannelId());
        assertEquals("T", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("B", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.app_icon_background, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertNotNull(notification.contentIntent);
        // The flags are compared for equality, so any flag besides auto-cancel and insistent makes
        // this fail.
        assertEquals(Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT, notification.flags);
    }

    @Test
    public void theNewPushTokenIsSentWithTheLoginWhetherItComesBeforeOrAfterTheGameScreen() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // This token arrives before the launch, so it must be kept until the first login after the
        // game screen starts.
        service.onNewToken("tok1");
        GameHost.launch();
        assertEquals("tok1", AccountTest.guestLogin().getString("pushRegisterId"));
        // A later token replaces the earlier one in the next login body.
        service.onNewToken("tok2");
        assertEquals("tok2", AccountTest.guestLogin().getString("pushRegisterId"));
    }
}
