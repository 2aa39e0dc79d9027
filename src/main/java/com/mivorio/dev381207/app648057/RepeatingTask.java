package com.mivorio.dev381207.app648057;

/** The blink timer under the name one family uses. */
public class RepeatingTask extends BlinkTimer
{
    public RepeatingTask(Runnable task)
    {
        super(task);
    }
}
