package com.ixrolix.music.smratdev;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command (mvn -q test-compile exec:exec@run): starts the stand-in stream server and
 * shows the player screen under Robolectric, the app's host here (see ScreenTour).
 */
public final class Launch {
    public static void main(String[] args) {
        // Runs ScreenTour as a plain JUnit class; its runner annotation still brings up
        // Robolectric.
        Result result = new JUnitCore().run(ScreenTour.class);
        for (Failure failure : result.getFailures()) {
            // Only failures are printed here; the tour prints its own output.
            System.out.println(failure.getTrace());
        }
        // Robolectric leaves threads behind that would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
