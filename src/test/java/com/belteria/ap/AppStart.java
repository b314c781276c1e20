package com.belteria.ap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start (see the README): launches the app under Robolectric into the game screen, then makes
 * the engine's calls listed in the file that -Dcalls names, one a line, printing what they show.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        GameHost.out = System.out;
        GameHost.launch();
        String calls = System.getProperty("calls");
        if (calls == null) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get(calls))) {
            if (!line.trim().isEmpty()) {
                try {
                    GameHost.call(line.trim());
                } catch (GameHost.ExitCalled e) {
                    return;
                }
            }
        }
    }
}
