/*
 * Checks the shared screen behaviour of MivorioActivity and HomeActivity through small test
 * subclasses. The subclasses set layouts, detail mode, parent class names and reachability. The
 * tests cover the home list of loadable screens, the toolbar title, Up navigation from list and
 * detail screens, and when a parent counts as reachable. They also cover the delayed ad load timer
 * and the tint taken from the toolbar theme.
 */
package com.mivorio.dev381207.app648057;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UiBaseTest {

    /** A list screen as the families write one, on the app's list layout. */
    public static class ListScreen extends MivorioActivity {
        /**
         * Static, so every ListScreen and subclass shares one helper.
         */
        static final MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
        /**
         * Counts onDelayedAdLoad calls, so the timer test can see how many arrived.
         */
        int delayedAdLoads;
        /**
         * Keeps the colour passed to onToolbarSwatchReady; the toolbar test expects -1.
         */
        int swatchColor;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.app_name);
        }

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            delayedAdLoads++;
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean isParentReachable() {
            // The parent counts as reachable only when the helper accepts this screen under
            // "material".
            return helper.isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            // Parent names come from a resource array; OrphanScreen replaces them with a class
            // that cannot be loaded.
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected void onToolbarSwatchReady(int color, int textColor) {
            swatchColor = color;
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Podcast";
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return getString(R.string.app_name);
        }
    }

    /** An episode screen: a detail screen on the episode layout. */
    public static class DetailScreen extends ListScreen {
        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_episode_main);
        }

        @Override
        protected boolean isDetailActivity() {
            return true;
        }
    }

    /** A screen whose parent names no loadable class. */
    public static class OrphanScreen extends ListScreen {
        @Override
        public String[] getParentClassNamesArray() {
            return new String[] { "com.mivorio.dev381207.app648057.NoSuchActivity" };
        }
    }

    /** The home with one podcast screen in the build and one that is not. */
    public static class HomeWithScreens extends HomeActivity {
        @Override
        protected String[] getPodcastClassNames() {
            // The first name is not a class in the build, so the home list holds only ListScreen.
            return new String[] { "com.mivorio.dev381207.app648057.Podcast00000", ListScreen.class.getName() };
        }
    }

    @Test
    public void homeListsTheLoadableScreensAndOpensTheChosenOne() {
        HomeActivity home = Robolectric.buildActivity(HomeWithScreens.class).setup().get();
        ListView list = (ListView) home.findViewById(android.R.id.list);
        // Only loadable classes are listed, so one row.
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ListScreen.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void listScreenSetsToolbarTitleAndUpGoesHome() {
        ListScreen screen = Robolectric.buildActivity(ListScreen.class).setup().get();
        ActionBar actionBar = screen.getSupportActionBar();
        assertNotNull(actionBar);
        // The toolbar shows the app_name string set in onCreate.
        assertEquals("Podcasts", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(-1, screen.swatchColor);

        // Up on a list screen starts HomeActivity with CLEAR_TOP and finishes the list screen.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void detailScreenUpFinishesBackToItsListOrGoesHomeWhenAlone() {
        DetailScreen fromList = Robolectric.buildActivity(DetailScreen.class).setup().get();
        // Not the task root, so Up only finishes and starts nothing.
        shadowOf(fromList).setIsTaskRoot(false);
        shadowOf(fromList).clickMenuItem(android.R.id.home);
        assertNull(shadowOf(fromList).getNextStartedActivity());
        assertTrue(fromList.isFinishing());

        DetailScreen alone = Robolectric.buildActivity(DetailScreen.class).setup().get();
        // As the task root there is no list screen to return to, so Up starts HomeActivity and
        // finishes.
        shadowOf(alone).setIsTaskRoot(true);
        shadowOf(alone).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(alone).getNextStartedActivity().getComponent().getClassName());
        assertTrue(alone.isFinishing());
    }

    @Test
    public void parentIsReachableOnlyUnderMaterialWithALoadableParent() {
        ListScreen screen = Robolectric.buildActivity(ListScreen.class).setup().get();
        // "material" makes the parent reachable; "holo" does not.
        assertTrue(new MivorioActivity.ActivityHelper().isReachable(screen, "material"));
        assertFalse(new MivorioActivity.ActivityHelper().isReachable(screen, "holo"));

        OrphanScreen orphan = Robolectric.buildActivity(OrphanScreen.class).setup().get();
        assertFalse(orphan.isParentReachable());
        // An unloadable parent means no Up arrow in the action bar.
        assertEquals(0, orphan.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void delayedAdLoadComesOnceAfterTheDelayAndNotAfterDestroy() {
        // Only onCreate here: the later steps of setup() advance the clock.
        ListScreen screen = Robolectric.buildActivity(ListScreen.class).create().get();
        // One millisecond short of the delay nothing has fired; the next millisecond fires it
        // exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(MivorioActivity.AD_LOAD_DELAY_MS - 1, TimeUnit.MILLISECONDS);
        assertEquals(0, screen.delayedAdLoads);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
        assertEquals(1, screen.delayedAdLoads);

        ActivityController<ListScreen> destroyed = Robolectric.buildActivity(ListScreen.class).setup();
        // Destroying before the delay ends must drop the pending ad load, so the count stays 0
        // after a full delay.
        destroyed.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(MivorioActivity.AD_LOAD_DELAY_MS, TimeUnit.MILLISECONDS);
        assertEquals(0, destroyed.get().delayedAdLoads);
    }

    @Test
    public void episodeTintComesFromTheToolbarTheme() {
        DetailScreen screen = Robolectric.buildActivity(DetailScreen.class).setup().get();
        // The detail screen's theme must define toolbar_theme; 0 would mean the attribute did not
        // resolve.
        int toolbarTheme = ThemeUtils.resolveAttribute(screen, R.attr.toolbar_theme);
        assertNotEquals(0, toolbarTheme);
        // The tint comes from the toolbar theme's text colour and must be white.
        assertEquals(Color.WHITE, ThemeUtils.getTintColor(ThemeUtils.getThemeTextColor(screen, toolbarTheme)));
    }
}
