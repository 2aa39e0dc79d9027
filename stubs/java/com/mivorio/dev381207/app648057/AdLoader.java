/*
 * Stand-in for the ad service, which is not part of this build: banners add nothing to their
 * container, an interstitial launch runs the launcher at once, and the restart and stop hooks do
 * nothing.
 */
package com.mivorio.dev381207.app648057;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader
{
    private AdLoader()
    {
    }

    /** Loads a banner into the container, which may be null. The stand-in shows no banner. */
    public static void loadBanner(Activity activity, LinearLayout container)
    {
    }

    /** Shows an interstitial, then runs the launcher. The stand-in runs the launcher at once. */
    public static void showInterstitial(Activity activity, ActivityLauncher launcher)
    {
        launcher.run();
    }

    /** Called when a list screen restarts. */
    public static void reset()
    {
    }

    /** Called when a screen stops. */
    public static void onActivityStop(Activity activity)
    {
    }
}
