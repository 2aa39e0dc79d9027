package com.mivorio.dev381207.app648057;

import android.app.Activity;
import android.content.Intent;

/** The launcher under the name one family uses. */
public class OnAdLoadedListenerArrayActivityAlternateActivityLauncher extends ActivityLauncher
{
    public OnAdLoadedListenerArrayActivityAlternateActivityLauncher(Activity activity, Intent intent)
    {
        super(activity, intent);
    }
}
