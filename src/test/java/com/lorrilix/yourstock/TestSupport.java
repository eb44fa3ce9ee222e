/*
 * Static helpers shared by the screen tests. waitFor advances Robolectric's paused main looper in
 * 100 ms steps and sleeps briefly in real time between checks, so posted callbacks and timers run
 * while background threads finish. waitForFirstRefresh builds on it, and assertShownButtonsWork
 * walks a view tree.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the paused main looper while the app's worker threads talk to the stub server. */
final class TestSupport {

    /**
     * Holds only static methods, so no instance is ever made.
     */
    private TestSupport() {
    }

    /** Lets MainLargeActivity's first refresh, posted 300 ms after the start, run and end. */
    static void waitForFirstRefresh(View progress) {
        // 400 ms of looper time covers the 300 ms delay, so the posted refresh has started before
        // the wait on the progress bar begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
    }

    /** Fails when the view shows a button that has no click handler. */
    static void assertShownButtonsWork(View view) {
        if (view instanceof Button && view.isShown())
            assertTrue(((Button) view).getText() + " does nothing", view.hasOnClickListeners());
        // Walks the children depth first; for a view that is not a ViewGroup the loop ends at
        // once, and buttons that are not shown are never checked.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            assertShownButtonsWork(((ViewGroup) view).getChildAt(i));
    }

    /** Idles the main looper (timers included) until the condition holds; fails after 30 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // The condition is checked only after an idle step, so even a condition that already
            // holds costs one 100 ms advance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is measured in wall-clock time, not looper time, and a condition met on
            // the last round still returns normally.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                // The short real sleep gives worker threads time to post their results before the
                // next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
