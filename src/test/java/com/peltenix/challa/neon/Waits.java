/*
 * Provides a polling wait for Robolectric tests: it advances the simulated main looper in small
 * steps while other threads work in real time.
 */
package com.peltenix.challa.neon;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Lets work on other threads (ffmpeg, downloads, billing) finish and post back to the main thread. */
public final class Waits {

    private Waits() {
    }

    /**
     * Runs the main looper, moving its clock on a little each round (so frames and short delays
     * run too), until the condition holds; fails after timeoutMs of real time.
     */
    public static void until(String what, long timeoutMs, BooleanSupplier condition) {
        // The deadline uses wall-clock time, because the looper's clock is simulated and moves
        // only through idleFor.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Each round advances simulated time by 10 ms and runs whatever falls due, before
            // testing the condition.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that becomes true in the last round
            // still passes.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                // A 20 ms real pause gives other threads time to post back.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing, so callers can still see it.
                Thread.currentThread().interrupt();
                fail("interrupted waiting for " + what);
            }
        }
    }
}
