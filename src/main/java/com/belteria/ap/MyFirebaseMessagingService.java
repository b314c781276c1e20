/*
 * Handles Firebase Cloud Messaging events. It logs each incoming message and shows it as a
 * tapped-to-launch notification on channel "101". It stores refreshed tokens in SDKHelper.newtoken
 * and on the shared mainActivity. Notifications depend on the static mainActivity, which is set
 * outside this class. While it is null, messages are only logged.
 */
package com.belteria.ap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.otakugames.songoftime.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static String TAG = "Firebase";
    /**
     * Static and shared with the rest of the app. It supplies the package name, launch intent and
     * resources for notifications. It also receives new tokens.
     */
    public static UnityPlayerNativeActivity mainActivity;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Any exception in the block, such as a NullPointerException when a message has no
        // notification payload or no body, is caught and only logged, so the message is dropped.
        try {
            Log.i(TAG, "onMessageReceived: " + remoteMessage.toString() + "来自："
                    + remoteMessage.getFrom()
                    + "消息的id:" + remoteMessage.getMessageId()
                    + "消息的发送时间：" + remoteMessage.getSentTime()
                    + "消息的内容：" + remoteMessage.getData()
                    + "消息发送给：" + remoteMessage.getTo()
                    + "消息的通知" + remoteMessage.getNotification());

            RemoteMessage.Notification notification = remoteMessage.getNotification();
            Log.i(TAG, "消息的通知" + notification.getTitle() + " 消息内容: " + notification.getBody());
            if (mainActivity == null) {
                return;
            }
            // An empty body posts nothing.
            if (notification.getBody().length() > 0) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    Log.d(TAG, "WrongConstant");
                    // The channel is created again on every message with the same ID "101" that
                    // the builder below uses, so the two IDs must stay equal.
                    NotificationChannel notificationChannel = new NotificationChannel("101",
                            "google",
                            NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setDescription("google push");
                    notificationChannel.enableVibration(true);
                    notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "101");
                // The ID is the current time in whole seconds, for example 12,345,678 ms gives
                // 12345. It is both the notification ID and the PendingIntent request code, so two
                // messages in the same second replace each other.
                int pushID = (int) (System.currentTimeMillis() / 1000);
                String packageName = mainActivity.getPackageName();
                Intent launchIntent = mainActivity.getPackageManager().getLaunchIntentForPackage(packageName);
                PendingIntent intent = PendingIntent.getActivity(mainActivity, pushID, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentTitle(notification.getTitle())
                        .setContentText(notification.getBody())
                        .setContentIntent(intent)
                        .setTicker(notification.getBody())
                        .setWhen(System.currentTimeMillis())
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_VIBRATE);
                builder.setSmallIcon(R.mipmap.app_icon_background);
                builder.setLargeIcon(BitmapFactory.decodeResource(mainActivity.getResources(), R.mipmap.app_icon_notice));
                Notification pushNotification = builder.build();
                // Plain assignment replaces every flag that build() set. FLAG_INSISTENT repeats
                // the alert until the user acts, and FLAG_AUTO_CANCEL removes the notification
                // when it is tapped.
                pushNotification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
                notificationManager.notify(pushID, pushNotification);


            }
        } catch (Exception e) {
            Log.d(TAG, "onMessageReceived: Exception is " + e);
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        Log.i(TAG, "你删除了消息哦");
    }


    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.i(TAG, "得到Token");
        // The token always goes to SDKHelper, so it is kept even before mainActivity exists; the
        // activity copy is updated only when one is set.
        SDKHelper.newtoken = s;
        if (mainActivity != null) {
            mainActivity.token = s;
        }
    }
}
