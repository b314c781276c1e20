/*
 * Swaps Adjust's static default instance, through reflection, for a recorder that keeps the
 * config, counts resumes and pauses, and collects every tracked event in order. install must run
 * before the code under test calls Adjust.
 */
package com.belteria.ap;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustInstance;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Takes the place of Adjust's default instance, so that a test sees what reaches Adjust. */
class AdjustRecorder extends AdjustInstance {
    AdjustConfig config;
    int resumes;
    int pauses;
    final List<AdjustEvent> events = new ArrayList<>();

    static AdjustRecorder install() throws Exception {
        // The name must match the library's private field; if it is missing, NoSuchFieldException
        // fails the test.
        Field instance = Adjust.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        AdjustRecorder recorder = new AdjustRecorder();
        instance.set(null, recorder);
        return recorder;
    }

    @Override
    public void onCreate(AdjustConfig config) {
        this.config = config;
    }

    @Override
    public void onResume() {
        resumes++;
    }

    @Override
    public void onPause() {
        pauses++;
    }

    @Override
    public void trackEvent(AdjustEvent event) {
        events.add(event);
    }
}
