/*
 * Maps a screen's class to a string resource found by name at run time: the simple class name plus
 * "_activity_title". It also turns such an id back into display text, falling back to the
 * application's label.
 */
package com.mivorio.dev381207.app648057;

import android.content.Context;

/**
 * Gives a podcast screen an id, the resource id of its title string
 * (R.string.PodcastNNNNN_activity_title for class PodcastNNNNN), and a name for that id.
 */
public final class ActivityIdResolver
{
    private ActivityIdResolver()
    {
    }

    /** The id of the screen itself. */
    public static int resolve(Context context)
    {
        return resolve(context, context.getClass().getName());
    }

    /** The id of the screen with this class name, or 0 when it has no title string. */
    public static int resolve(Context context, String className)
    {
        // lastIndexOf gives -1 for a name without a package, so the whole name is kept;
        // "a.b.Podcast12" gives "Podcast12".
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        return context.getResources().getIdentifier(simpleName + "_activity_title", "string", context.getPackageName());
    }

    /** The screen's title, or the app's name for an id without a title. */
    public static String getActivityName(Context context, int id)
    {
        // resolve returns 0 when no such string exists, so any id that is not positive is shown as
        // the app's label.
        if (id > 0) {
            return context.getString(id);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
