/*
 * Part of the stand-in for the ad service (see AdLoader): loads a banner through AdLoader.
 */
package com.mivorio.dev381207.app648057;

import android.app.Activity;
import android.widget.LinearLayout;

public final class LoadAdsHelper
{
    private LoadAdsHelper()
    {
    }

    public static void loadInto(Activity activity, LinearLayout container)
    {
        AdLoader.loadBanner(activity, container);
    }
}
