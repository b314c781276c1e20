/*
 * Starts Adjust attribution tracking when the process starts and keeps the SDK told about
 * foreground changes through an activity lifecycle callback. The attribution listener saves the
 * tracker name of any non-organic install in private preferences. The other Application hooks only
 * print their name and then call the base class.
 */
package com.belteria.ap;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;

public class GalteviaBaseApplication extends Application {
    @Override
    public void onCreate() {
        System.out.println("GalteviaBaseApplication onCreate");
        // The base Application setup runs first, before the Adjust config is built from this
        // context.
        super.onCreate();
        // Create adjust config instance
        AdjustConfig config = new AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN", "production", true);

        // The listener ignores null tracker names and "Organic"; any other name overwrites the
        // earlier stored one, so only the latest attribution remains.
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                String attributionName = attribution.trackerName;
                if (attributionName != null) {
                    Context context = GalteviaBaseApplication.this.getApplicationContext();
                    if (!attributionName.equals("Organic")) {
                        SharedPreferences sp = context.getSharedPreferences("GalteviaSDK", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        // The "GalteviaSDK" file name and "GalteviaAdjustMedia" key must stay in
                        // step with any reader of this value.
                        editor.putString("GalteviaAdjustMedia", attributionName);
                        // apply() writes to disk in the background and does not report failure, so
                        // the value is visible in memory at once but may be lost if the process
                        // dies immediately.
                        editor.apply();
                    }
                }
            }
        });

        config.setLogLevel(LogLevel.INFO);
        config.setAppSecret(0L, 0L, 0L, 0L, 0L);
        // Adjust is configured before the callbacks are registered, so every resume and pause
        // reaches an SDK that has already been set up.
        Adjust.onCreate(config);
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }


    @Override
    public void onTerminate() {
        System.out.println("GalteviaBaseApplication onTerminate");
        super.onTerminate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        System.out.println("GalteviaBaseApplication onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        System.out.println("GalteviaBaseApplication onLowMemory");
        super.onLowMemory();
    }

    /**
     * Static, so it holds no reference to the application; only resume and pause do any work, and
     * the other methods are empty because the interface requires them.
     */
    private static final class AdjustLifecycleCallbacks
            implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }
    }
}
