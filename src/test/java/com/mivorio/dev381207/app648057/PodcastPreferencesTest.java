/*
 * Opens the podcast preference screen and checks that the DEFAULT_PLAY_MODE list preference shows
 * its current entry as the summary. It also checks that getDefaultPlayMode reads back what the
 * user picked. The default is Stream; choosing the second row of the preference's dialog stores
 * Download, and a pause and resume keeps it.
 */
package com.mivorio.dev381207.app648057;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void playModeSummaryShowsTheEntryAndAChoiceIsTheDefaultPlayMode() {
        ActivityController<PodcastPreferences> controller =
                Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        // The preference fragment is looked up in the podcast_pref_content container of the
        // activity.
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity
                .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", mode.getSummary().toString());
        // With nothing stored yet, the play mode is STREAM.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // Picks "Download" in the list preference's own dialog.
        fragment.onDisplayPreferenceDialog(mode);
        // Runs the main looper so the dialog is actually shown before its list is read.
        ShadowLooper.idleMainLooper();
        ListView list = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getListView();
        // Position 1 is the Download entry, as the summary check right after shows.
        list.performItemClick(null, 1, 1);
        // Lets the pending click and preference-change work finish before the summary is read.
        ShadowLooper.idleMainLooper();

        assertEquals("Download", mode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));

        // Coming back to the screen still shows the stored choice.
        controller.pause().resume();
        // Resuming must not reset the summary to the default.
        assertEquals("Download", mode.getSummary().toString());
    }
}
