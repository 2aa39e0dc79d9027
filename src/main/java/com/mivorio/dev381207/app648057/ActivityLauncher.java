/*
 * Holds an activity and an intent and starts the intent from that activity only when run is
 * called. This lets the start be handed to another object and triggered later.
 */
package com.mivorio.dev381207.app648057;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run. The list screens hand it to AdLoader, which runs it once the ad
 * is done.
 */
public class ActivityLauncher implements Runnable
{
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent)
    {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run()
    {
        activity.startActivity(intent);
    }
}
