package com.mivorio.dev381207.app648057;

/** The blink timer under the name one family uses. */
public class RepeatingTimer extends BlinkTimer
{
    public RepeatingTimer(Runnable task)
    {
        super(task);
    }
}
