/*
 * Common lifecycle for the app's screens. onCreate asks the subclass for its layout, installs
 * R.id.toolbar as the action bar when enabled, shows the Up arrow when a parent is reachable and
 * schedules onDelayedAdLoad on the main looper. onDestroy cancels that callback. The Up button
 * goes through navigateUp, which uses ActivityHelper.findParent to load the first parent class
 * that getParentClassNamesArray names. Subclasses supply the layout, toolbar, parent and analytics
 * choices through the abstract hooks.
 */
package com.mivorio.dev381207.app648057;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every podcast screen. It sets the screen's layout through the setContentView() hook,
 * sets up the toolbar, offers Up to the parent named in getParentClassNamesArray(), and calls
 * onDelayedAdLoad() a while after the screen is created.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /**
     * Shared by the activity and ActivityHelper for their log lines.
     */
    private static final String TAG = "MivorioActivity";
    /** Time from onCreate until onDelayedAdLoad(). */
    static final long AD_LOAD_DELAY_MS = 2000;

    /**
     * Bound to the main looper, so onDelayedAdLoad always runs on the UI thread.
     */
    private final Handler adHandler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance is kept so onDestroy can remove exactly the callback that onCreate
     * posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The screens look up their views right after super.onCreate, so the layout is set here.
        setContentView();
        // With the toolbar disabled or absent from the layout, the action bar comes only from the
        // theme and may be null.
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // The Up arrow is only shown; pressing it is handled in onOptionsItemSelected.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Fires AD_LOAD_DELAY_MS (2000 ms) after creation unless onDestroy removes it first.
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // No colour is taken from an image here, so the swatch is "none" (-1) for both colours.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Logs the two analytics strings on every resume, including returns from other screens.
        Log.d(TAG, "Screen: " + getActivityTypeForAnalytics() + " / " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy()
    {
        // Removed before super.onDestroy so a screen closed within the 2000 ms never gets
        // onDelayedAdLoad.
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Sets the toolbar's title and the activity's title, which the episode screens use as share
     * text when there is no playlist.
     */
    protected void setToolbarTitle(int resId)
    {
        // Sets both the activity title and the action bar title; without an action bar only the
        // former changes.
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Ends the screens' onCreateOptionsMenu(Menu): the screen has already inflated the menu with
     * the inflater. The menu is displayed when showMenu is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu)
    {
        // The inflater is not used here; the menu shows only when the base class agrees and
        // showMenu is true.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // android.R.id.home is the item the Up arrow sends.
        if (item.getItemId() == android.R.id.home) {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A detail screen opened from its list finishes back to it. Any other screen starts the first
     * parent class that can be loaded, on top of its older instance, and finishes.
     */
    private void navigateUp()
    {
        // A detail screen that has its list below it in the task just finishes; one that is the
        // task root has no list below, so it starts the parent like any other screen.
        if (!isDetailActivity() || isTaskRoot()) {
            Class<? extends Activity> parent = ActivityHelper.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP removes the activities above an instance of the parent already in the
                // task instead of stacking a second copy on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
        // Reached on every path, so Up always closes this screen, even when no parent class could
        // be loaded.
        finish();
    }

    /** Called a while after onCreate; the screens load their ad banner again here. */
    public void onDelayedAdLoad()
    {
    }

    /** The screen sets its layout here with setContentView(int). */
    protected abstract void setContentView();

    /** True when the layout's R.id.toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** True when the screen colours the window itself; the base colours nothing. */
    protected abstract boolean getHandleCustomWindowColor();

    /** True for a detail (episode) screen, which Up finishes back to its list. */
    protected abstract boolean isDetailActivity();

    /** True when Up is offered. */
    protected abstract boolean isParentReachable();

    /** The class names of the possible parents, in order of preference. */
    public abstract String[] getParentClassNamesArray();

    /** Called once the toolbar's colours are known; -1 means no colour. */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    /**
     * Both analytics strings are only written to the debug log in onResume.
     */
    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Tells whether a screen's parent can be reached: only under the "material" style, which is
     * the one this app has, and only when one of the parent class names is a loadable activity.
     */
    public static class ActivityHelper
    {
        private static final String STYLE_MATERIAL = "material";

        /**
         * Any style other than "material", null included, makes the parent unreachable without
         * trying to load the parent class.
         */
        public boolean isReachable(MivorioActivity activity, String style)
        {
            return STYLE_MATERIAL.equals(style) && findParent(activity) != null;
        }

        /** The first of the activity's parent class names that loads as an activity, or null. */
        static Class<? extends Activity> findParent(MivorioActivity activity)
        {
            // Names are tried in array order, so the first loadable activity class wins over later
            // ones.
            String[] names = activity.getParentClassNamesArray();
            // A screen with no parent list has no parent.
            if (names == null) {
                return null;
            }
            for (String name : names) {
                try {
                    // Class.forName needs fully qualified names; a simple name fails and moves on
                    // to the next entry.
                    Class<?> c = Class.forName(name);
                    // A class that loads but is not an Activity is skipped silently, without
                    // logging.
                    if (Activity.class.isAssignableFrom(c)) {
                        return c.asSubclass(Activity.class);
                    }
                } catch (ClassNotFoundException e) {
                    // Logged and skipped, so one missing class does not stop the search.
                    Log.w(TAG, "No parent class " + name);
                }
            }
            return null;
        }
    }
}
