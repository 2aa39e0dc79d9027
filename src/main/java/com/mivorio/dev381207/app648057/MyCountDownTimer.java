package com.mivorio.dev381207.app648057;

/** The blink timer under the name one family uses. */
public class MyCountDownTimer extends BlinkTimer
{
    public MyCountDownTimer(Runnable task)
    {
        super(task);
    }
}
