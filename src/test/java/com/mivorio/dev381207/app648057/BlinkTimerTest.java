/*
 * Checks BlinkTimer's repeats against the main looper's clock: the first tick comes one period
 * after start and then one per period, nothing after stop, a repeated start restarts the period
 * without extra ticks, and a task can stop its own timer. ticks counts the task's runs.
 */
package com.mivorio.dev381207.app648057;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {

    private int ticks;

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void firstTickOnePeriodAfterStartThenEveryPeriodUntilStopped() {
        BlinkTimer timer = new BlinkTimer(() -> ticks++);
        timer.start();
        idle(0);
        assertEquals(0, ticks);
        idle(BlinkTimer.PERIOD_MS);
        assertEquals(1, ticks);
        idle(2 * BlinkTimer.PERIOD_MS);
        assertEquals(3, ticks);

        timer.stop();
        idle(3 * BlinkTimer.PERIOD_MS);
        assertEquals(3, ticks);
    }

    @Test
    public void startAgainRestartsThePeriodWithoutDoublingTicks() {
        BlinkTimer timer = new BlinkTimer(() -> ticks++);
        timer.start();
        // Starting again halfway through restarts the period from that start, so a full period
        // after the first start there is still no tick, and the first tick comes a period after
        // the last start.
        idle(BlinkTimer.PERIOD_MS / 2);
        timer.start();
        timer.start();
        idle(BlinkTimer.PERIOD_MS / 2);
        assertEquals(0, ticks);
        idle(BlinkTimer.PERIOD_MS / 2);
        assertEquals(1, ticks);
        idle(BlinkTimer.PERIOD_MS);
        assertEquals(2, ticks);
    }

    @Test
    public void taskThatStopsItsTimerEndsTheRepeats() {
        BlinkTimer[] timer = new BlinkTimer[1];
        // A one-element array lets the lambda reach the timer it is given to, since the local
        // can't be assigned after capture.
        timer[0] = new BlinkTimer(() -> { ticks++; timer[0].stop(); });
        timer[0].start();
        idle(5 * BlinkTimer.PERIOD_MS);
        assertEquals(1, ticks);
    }
}
