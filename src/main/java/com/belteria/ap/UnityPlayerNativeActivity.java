package com.belteria.ap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.provider.Settings;

import com.galtevia.sdk.GalteviaSDK;
import com.otakugames.songoftime.R;
import com.unity3d.player.UnityPlayer;

/**
 * The game screen: hosts the engine's view and the SDK that SDKHelper reaches through it. It is
 * listed in SDKHelper.AllActivityList from onCreate until onDestroy.
 */
public class UnityPlayerNativeActivity extends Activity {
    protected UnityPlayer mUnityPlayer;
    public GalteviaSDK mGalteviaSDK;
    public String androidID = "";
    /** The push registration id, sent with each login. */
    public String token = "";
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mGalteviaSDK = new GalteviaSDK(this);
        SDKHelper.Init(this, this);
        MyFirebaseMessagingService.mainActivity = this;
        token = SDKHelper.newtoken;
        androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        SDKHelper.AllActivityList.add(this);
    }

    /** Shows the loading dialog, which the user cannot cancel, while an SDK call runs. */
    public void ShowDiaLog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog == null) {
                    loadingDialog = new ProgressDialog(UnityPlayerNativeActivity.this);
                    loadingDialog.setMessage(getString(R.string.galtevia_loading));
                    loadingDialog.setCancelable(false);
                }
                loadingDialog.show();
            }
        });
    }

    /** May be called from any thread: the SDK's answers arrive on worker threads. */
    public void HideDiaLog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SDKHelper.AllActivityList.remove(this);
    }
}
