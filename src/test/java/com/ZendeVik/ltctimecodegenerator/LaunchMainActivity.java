/*
 * Launches the activity through Robolectric's full setup while its generator thread runs, and
 * pumps the main looper by hand so that the label updates posted by that thread are applied before
 * each print. Output is switched on once. Then pause, stop and destroy run in that order, and
 * destroy waits until paused is set. Finally the thread is joined and the looper drained, so the
 * last print shows the final state.
 */
package com.ZendeVik.ltctimecodegenerator;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android would, with Robolectric standing in for Android, and prints the label
 * on every half second of the clock: mvn -B -q test -Dtest=LaunchMainActivity [-Dseconds=5].
 * After the first second it taps the toggle on; at the end it pauses, stops and destroys the
 * activity.
 * Surefire's default includes skip this class, so mvn test does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchMainActivity {
    @Test
    public void launch() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // displayText is first set once the generator thread has looked up the views.
        while (activity.displayText == null) {
            Thread.sleep(5);
        }
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        long start = System.currentTimeMillis();
        // The seconds system property sets the run length and defaults to 5, so -Dseconds=3 ends
        // the run 3000 ms after start.
        long end = start + 1000 * Long.getLong("seconds", 5);
        boolean tapped = false;
        // Each pass first waits for the next multiple of 500 ms: now 1234 gives a tick of 1500,
        // and now 1500 gives 2000, so every pass waits.
        for (long now = start; now < end; now = System.currentTimeMillis()) {
            // Runs the posted UI updates until the next half second of the clock, then prints.
            for (long tick = now + 500 - now % 500; System.currentTimeMillis() < tick; ) {
                // Runs one task at a time so the clock is checked between tasks, and sleeps
                // instead of spinning while nothing is posted.
                if (mainLooper.isIdle()) {
                    Thread.sleep(1);
                } else {
                    mainLooper.runOneTask();
                }
            }
            System.out.println(activity.label.getText());
            // Tapped just after a whole second, so the next print falls while it waits to start.
            if (!tapped && now - start >= 1000 && System.currentTimeMillis() % 1000 < 500) {
                activity.toggleButton.performClick();
                tapped = true;
            }
        }
        controller.pause().stop();
        while (!activity.paused) {
            Thread.sleep(5);
        }
        controller.destroy();
        // Joining and then idling runs any updates the thread posted before it ended, so the last
        // print reflects them.
        activity.generatorThread.join();
        mainLooper.idle();
        System.out.println(activity.label.getText());
    }
}
