package com.mivorio.dev381207.app648057;

/** The blink timer under the name one family uses. */
public class PeriodicRunner extends BlinkTimer
{
    public PeriodicRunner(Runnable task)
    {
        super(task);
    }
}
