/*
 * Checks how PlaylistAdapter binds a three-item playlist and a stub cache snapshot to rows, and
 * that row clicks and long presses reach its callbacks. Each test starts from setUp, which builds
 * an activity and attaches the adapter to a RecyclerView. The two listener lambdas only append
 * positions to the clicks and menus lists, so assertions compare those lists.
 */
package com.mivorio.dev381207.app648057;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /**
     * Only this URI is known to the stub cache, so only row 0 gets a status line.
     */
    private static final String DOWNLOADED_URI = "http://127.0.0.1/one.mp3";

    private final List<Integer> clicks = new ArrayList<Integer>();
    private final List<Integer> menus = new ArrayList<Integer>();
    private RecyclerView list;
    private PlaylistAdapter adapter;

    /** The cache knows one downloaded item with a saved position of 1:23. */
    private final CacheSnapshot cache = new CacheSnapshot() {
        @Override
        public int getDownloadProgress(String fromUri) {
            // 83000, read as milliseconds, is 83 seconds, which the row shows as "Resume at 1:23";
            // every other URI gets -1.
            return DOWNLOADED_URI.equals(fromUri) ? 83000 : -1;
        }

        @Override
        public CacheItem.CacheState getStatus(String fromUri) {
            // The other two items report NONE, which leaves their status text GONE, as row 2
            // asserts.
            return DOWNLOADED_URI.equals(fromUri) ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.NONE;
        }
    };

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Item two's empty description is what makes row 1 hide its description view.
        Playlist playlist = new Playlist(new ArrayList<AudioItem>(Arrays.asList(
                new AudioItem(DOWNLOADED_URI, "One", "The first", AudioItem.TrackType.REMOTE_FILE),
                new AudioItem("http://127.0.0.1/two.mp3", "Two", "", AudioItem.TrackType.REMOTE_FILE),
                new AudioItem("http://127.0.0.1/three.mp3", "Three", "The third", AudioItem.TrackType.REMOTE_FILE))));
        // Marking index 1 as current is why row 1 gets HIGHLIGHT_COLOR and row 0 stays
        // transparent.
        playlist.setCurrentIndex(1);
        adapter = new PlaylistAdapter(activity,
                position -> clicks.add(position),
                (menu, position) -> menus.add(position),
                playlist, cache, R.layout.podcast_list_row);
        list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Running the pending main-looper work lets layout happen, so the rows exist before any
        // test looks them up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        // findViewByPosition returns null for a position that has not been laid out, so the assert
        // fails with a clear message instead of a later NullPointerException.
        View row = list.getLayoutManager().findViewByPosition(position);
        assertNotNull(row);
        return row;
    }

    private static TextView text(View row, int id) {
        return (TextView) row.findViewById(id);
    }

    @Test
    public void rowsShowTheItemTheCacheStateAndTheCurrentTrack() {
        assertEquals(3, list.getChildCount());
        assertEquals("One", text(row(0), R.id.row_title).getText().toString());
        assertEquals("The first", text(row(0), R.id.row_description).getText().toString());
        assertEquals("Downloaded · Resume at 1:23", text(row(0), R.id.row_status).getText().toString());
        assertEquals(View.GONE, text(row(1), R.id.row_description).getVisibility());
        assertEquals(View.GONE, text(row(2), R.id.row_status).getVisibility());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) row(0).getBackground()).getColor());
        assertEquals(PlaylistAdapter.HIGHLIGHT_COLOR, ((ColorDrawable) row(1).getBackground()).getColor());

        // With no snapshot, even the downloaded item loses its status. The rebind only shows after
        // the notify and another looper idle.
        adapter.setCacheSnapshot(null);
        adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, text(row(0), R.id.row_status).getVisibility());
    }

    @Test
    public void clickAndLongPressReportTheRowPosition() {
        row(2).performClick();
        // The click reports adapter position 2 through the click lambda.
        assertEquals(Arrays.asList(2), clicks);

        row(1).performLongClick();
        // The long press goes to the menu listener only, so clicks still holds just the earlier 2.
        assertEquals(Arrays.asList(1), menus);
    }
}
