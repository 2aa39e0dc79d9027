/*
 * Shows one episode from the playlist manager's current playlist and drives its playback through
 * AudioService. onCreate inflates the controls and calls loadEpisode to fill the views. onStart
 * binds the service and registers a local broadcast receiver, and onStop undoes both. When the
 * connection arrives, it either hands this playlist to an idle service or adopts the service's
 * matching playlist instance. After that, state, track and position broadcasts drive
 * updateControls and showPosition. isPlayingThisEpisode gates every command sent to the service,
 * so the buttons never act on another episode the service is playing.
 */
package com.mivorio.dev381207.app648057;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Date;

/**
 * Episode screen of podcast 24285: shows the episode at TRACK_INDEX of the playlist that
 * Podcast24285 hands over through its playlist manager, and plays, pauses, rewinds and stops it
 * through AudioService. The episodes are bundled assets, so there is nothing to download.
 */
public class Podcast24285_Episode extends MivorioActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
    /**
     * All extra keys this screen sends to AudioService or reads from its broadcasts are built from
     * this prefix.
     */
    private static final String PREFIX = "com.mivorio.dev381207.app648057.";

    /**
     * Static, so every instance shares it; it is only used by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    private Playlist playlist;
    /**
     * Stays -1 when the intent carries no TRACK_INDEX.
     */
    private int trackIndex = -1;

    private AudioService audioService;
    private boolean audioServiceBound;
    private AudioServiceReceiver audioServiceReceiver;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView statusText;
    /** The seek bar is being dragged: position broadcasts leave it alone. */
    private boolean seeking;

    /** While paused the position blinks. */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // INVISIBLE rather than GONE keeps the view's space, so the layout does not shift
                // on each blink.
                currentTimeView.setVisibility(currentTimeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        }
    });

    /**
     * A service that holds no playlist gets this one; one that holds this playlist is adopted, so
     * index and state changes it makes show here.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's reference may yield null, which the check below allows for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            if (audioService != null && playlist != null) {
                Playlist current = audioService.getPlaylist();
                // An idle service takes this playlist. playerType 2 matches the PLAYER_TYPE extra
                // that onStart and play send.
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(current)) {
                    // Adopting the service's own instance makes the identity check in play() see
                    // the same playlist, so play() does not reset the service's playlist.
                    playlist = current;
                }
            }
            // This also runs when audioService is null; isPlayingThisEpisode then returns false
            // and the controls show the idle state.
            updateControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the connection is lost, not on unbindService.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /** Follows the service's state and position while it plays this episode. */
    private class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioService.BROADCAST_ERROR.equals(action)) {
                String message = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                // Errors from another playlist or track are ignored.
                if (message != null && isPlayingThisEpisode()) {
                    setStatus(getString(R.string.error_message, message));
                }
            } else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
                // While the thumb is being dragged, incoming positions are dropped so it does not
                // jump back under the finger.
                if (isPlayingThisEpisode() && !seeking) {
                    showPosition(intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", 0));
                }
            } else {
                // State and track changes, and any other action the filter admits, re-read the
                // whole control state from the service.
                updateControls();
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast24285_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.episode_controls);
        // With NO_ID the inflated root keeps its own id. The stub must be inflated before play,
        // pause and the seek bar can be found.
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.pause).setOnClickListener(this);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        currentTimeView = (TextView) findViewById(R.id.time_current);
        statusText = (TextView) findViewById(R.id.status_text);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The same load runs in onNewIntent when a running instance is reused.
        loadEpisode(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new episode's intent.
        setIntent(intent);
        loadEpisode(intent);
    }

    /** Show the episode the intent names, from the playlist the list screen handed over. */
    private void loadEpisode(Intent intent) {
        // The playlist comes from the manager's static current playlist, not from the intent, so
        // the list screen must have set it first.
        playlist = Podcast24285_PlaylistManager.getCurrentPlaylist();
        trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        // With no playlist or no item only the status changes; the other views keep what they
        // showed before.
        if (item == null) {
            setStatus(getString(R.string.no_current_track));
            return;
        }
        ((TextView) findViewById(R.id.title_text)).setText(item.title);
        ((TextView) findViewById(R.id.track_text)).setText(getString(R.string.x_of_y, trackIndex + 1, playlist.size()));
        // Blank descriptions show the no_description text instead.
        String description = item.description != null && item.description.length() > 0
                ? item.description : getString(R.string.no_description);
        ((TextView) findViewById(R.id.description_text)).setText(description);

        // A date that parses is shown relative to now, any other date text as it is.
        TextView dateView = (TextView) findViewById(R.id.date_text);
        String date = item.date;
        if (date != null && date.length() > 0) {
            Date parsed = DateParser.parse(date);
            // A parsed date becomes text such as "2 days ago"; text DateParser can't read is shown
            // unchanged.
            dateView.setText(parsed != null ? DateUtils.getRelativeTimeSpanString(parsed.getTime()) : date);
            dateView.setVisibility(View.VISIBLE);
        } else {
            dateView.setVisibility(View.GONE);
        }
        // The heading, line and text are shown or hidden together, so a missing artist leaves no
        // empty section.
        boolean hasArtist = item.artist != null && item.artist.length() > 0;
        ((TextView) findViewById(R.id.artist_text)).setText(hasArtist ? item.artist : "");
        findViewById(R.id.artist_heading).setVisibility(hasArtist ? View.VISIBLE : View.GONE);
        findViewById(R.id.artist_line).setVisibility(hasArtist ? View.VISIBLE : View.GONE);
        findViewById(R.id.artist_text).setVisibility(hasArtist ? View.VISIBLE : View.GONE);

        ((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.formatSeconds(item.duration));
        // The duration is in seconds (formatSeconds above), while the seek bar works in
        // milliseconds like the service; for example 95 becomes a max of 95000. updateControls
        // later replaces this with the service's own duration once it is prepared.
        seekBar.setMax(item.duration * 1000);
        showPosition(0);
        updateControls();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent bindIntent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
        bindIntent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
        // Set on the request, so that onStop unbinds even before the connection arrives.
        audioServiceBound = bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioServiceReceiver = new AudioServiceReceiver();
        // A local receiver, registered in onStart and removed in onStop, so broadcasts only reach
        // the screen while it is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(audioServiceReceiver, filter);
    }

    @Override
    protected void onStop() {
        // Stopping the blinker first means no tick touches the views after the screen stops.
        blinkTimer.stop();
        if (audioServiceReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            // Resetting the flag lets play() bind again if the screen is used before the next
            // onStart.
            audioServiceBound = false;
        }
        super.onStop();
    }

    /** The service holds this playlist and is at this episode. */
    private boolean isPlayingThisEpisode() {
        // False whenever the service or playlist is missing, the service holds a different
        // playlist, or it is at another track.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /** Buttons, status, seek bar and blinking follow the service's state for this episode. */
    private void updateControls() {
        boolean current = isPlayingThisEpisode();
        // Because of the short-circuit, audioService is only dereferenced when it is known to be
        // non-null and current.
        boolean playing = current && audioService.isPlaying();
        boolean paused = current && audioService.isPaused();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        // Another episode, or no service: play is shown, the status is cleared and blinking stops.
        // The seek bar keeps the values loadEpisode set.
        if (!current) {
            blinkTimer.stop();
            setStatus("");
            return;
        }
        AudioService.PlaybackState state = audioService.getPlaybackState();
        // Preparing is tested before playing, so the buffering text wins while the player
        // prepares.
        if (state == AudioService.PlaybackState.Preparing) {
            setStatus(getString(R.string.buffering));
        } else if (playing) {
            setStatus(CacheItem.CacheState.PLAYING.getLabel(this));
        } else if (paused) {
            setStatus(CacheItem.CacheState.PAUSED.getLabel(this));
        } else {
            setStatus(CacheItem.CacheState.STOPPED.getLabel(this));
        }
        // Once the player is prepared, its millisecond duration replaces the item's stored
        // duration for the seek bar's max and the total time.
        if (audioService.isPrepared() && audioService.getDuration() > 0) {
            seekBar.setMax(audioService.getDuration());
            ((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.formatMillis(audioService.getDuration()));
            showPosition(audioService.getCurrentPosition());
        }
        // Leaving the paused state forces the position visible again, since the last blink may
        // have hidden it.
        if (paused) {
            blinkTimer.start();
        } else {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showPosition(int position) {
        seekBar.setProgress(position);
        currentTimeView.setText(TimeFormatter.formatMillis(position));
    }

    private void setStatus(String text) {
        statusText.setText(text);
    }

    /** Play this episode from the seek bar's position, or resume it when it is paused. */
    private void play() {
        // An unknown or out-of-range episode does nothing.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        if (audioService != null) {
            // Identity comparison: the playlist adopted in onServiceConnected passes without a
            // reset.
            if (audioService.getPlaylist() != playlist) {
                audioService.setPlaylist(playlist);
            }
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        Intent playIntent = new Intent(AudioService.ACTION_PLAY, null, getApplicationContext(), AudioService.class);
        playIntent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
        // The seek bar's millisecond progress becomes the start position. A drag or rewind made
        // while stopped is therefore where playback begins.
        playIntent.putExtra(PREFIX + "extra.SEEK_TO", seekBar.getProgress());
        startService(playIntent);
        // Binds when the screen holds no binding, for example after the connection was lost.
        if (!audioServiceBound) {
            audioServiceBound = bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Buffering is shown at once; the next state broadcast replaces it through updateControls.
        setStatus(getString(R.string.buffering));
    }

    private void sendToService(String action) {
        startService(new Intent(action, null, getApplicationContext(), AudioService.class));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.play) {
            play();
        } else if (view.getId() == R.id.pause) {
            // Pause is only forwarded when the service is at this episode.
            if (isPlayingThisEpisode()) {
                sendToService(AudioService.ACTION_PAUSE);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Dragging only updates the time label; the seek itself happens on release.
        if (fromUser) {
            currentTimeView.setText(TimeFormatter.formatMillis(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        seeking = false;
        // If another episode is playing, the new progress is kept and used as SEEK_TO by the next
        // play().
        if (isPlayingThisEpisode()) {
            audioService.seekTo(bar.getProgress());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.podcast_episode_options_menu, menu);
        // Bundled episodes are never downloaded, and this screen already is the current track's.
        menu.removeItem(R.id.download);
        menu.removeItem(R.id.cancel_download);
        menu.removeItem(R.id.delete);
        menu.removeItem(R.id.goto_current_track);
        MenuItem share = menu.findItem(R.id.share);
        if (share != null) {
            share.setIcon(R.drawable.ic_share_black_24dp);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The thumb resets even when nothing is playing, so the next play() starts from 0.
        if (id == R.id.rewind) {
            if (isPlayingThisEpisode()) {
                audioService.seekTo(0);
            }
            showPosition(0);
            return true;
        } else if (id == R.id.stop) {
            if (isPlayingThisEpisode()) {
                sendToService(AudioService.ACTION_STOP);
            }
            return true;
        } else if (id == R.id.share) {
            AudioItem episode = playlist != null ? playlist.getItem(trackIndex) : null;
            // Without an episode, the activity title is shared.
            String text = episode != null ? episode.title : getTitle().toString();
            if (episode != null && episode.description != null && episode.description.length() > 0) {
                text = text + "\n" + episode.description;
            }
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
            startActivity(send);
            return true;
        } else if (id == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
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
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared static helper.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** The header takes the toolbar's colour once it is known; -1 means none. */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            findViewById(R.id.episode_header).setBackgroundColor(color);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // A fixed type label; the title below comes from the podcast's string resource.
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24285_activity_title);
    }
}
