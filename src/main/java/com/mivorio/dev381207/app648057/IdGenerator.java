/*
 * Hands out int request codes from one process-wide atomic counter, so two callers, even on
 * different threads, cannot get the same code.
 */
package com.mivorio.dev381207.app648057;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. Android matches PendingIntents by request code and
 * not by extras, so every request gets a code no earlier one in this process had. The codes start
 * from the clock, so codes of a former process, whose PendingIntents may still be live, are
 * unlikely to come again.
 */
public final class IdGenerator {

    /**
     * The low 30 bits of the clock give a start between 0 and 1073741823, which leaves over a
     * billion increments before the int reaches its maximum.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger((int) (System.currentTimeMillis() & 0x3FFFFFFF));

    private IdGenerator() {
    }

    /**
     * @return a request code not returned before in this process
     */
    public static int nextId() {
        return NEXT_ID.getAndIncrement();
    }
}
