/*
 * Turns tweet composer result broadcasts into Unity messages for the "RastarShareBack" method on
 * "andriodObj", sending "success", "failed" or "cancle". Any other action is ignored.
 */
package com.belteria.ap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class GalteviaTweetResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The constant is compared against the action, so a null action cannot throw; it matches
        // no branch and sends nothing.
        if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS".equals(intent.getAction())) {
            UnityPlayer.UnitySendMessage("andriodObj", "RastarShareBack", "success");
        } else if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE".equals(intent.getAction())) {
            UnityPlayer.UnitySendMessage("andriodObj", "RastarShareBack", "failed");
        } else if ("com.twitter.sdk.android.tweetcomposer.TWEET_COMPOSE_CANCEL".equals(intent.getAction())) {
            UnityPlayer.UnitySendMessage("andriodObj", "RastarShareBack", "cancle");
        }
    }
}
