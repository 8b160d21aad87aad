package io.utk;

import android.os.Looper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import java.util.concurrent.Callable;

import io.utk.standin.NetworkStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric with its requests going through the network stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static NetworkStandIn standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        if (standIn == null) {
            standIn = new NetworkStandIn(System.getProperty("utk.seed"));
            standIn.start(0);
            System.setProperty("utk.proxy", "127.0.0.1:" + standIn.getPort());
        }
    }

    /**
     * Frames run only as the test moves the clock, so endless animations (the welcome screen's
     * slideshow) cannot keep the looper busy forever.
     */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Runs the main looper until the condition holds: answers arrive from other threads.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            idle();
            Thread.sleep(10);
        }
    }

    /**
     * Moves the clock a little and runs what is due.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
