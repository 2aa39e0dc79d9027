package com.mivorio.dev381207.app648057;

/** The blink timer under the name one family uses. */
public class Podcast24290_BlinkTimer extends BlinkTimer
{
    public Podcast24290_BlinkTimer(Runnable task)
    {
        super(task);
    }
}
