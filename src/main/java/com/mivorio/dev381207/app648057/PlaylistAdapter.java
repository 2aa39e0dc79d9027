/*
 * Binds a Playlist to RecyclerView rows, reading each row's item from the playlist and, when a
 * CacheSnapshot is set, the cache state and resume point for that item's uri. onCreateViewHolder
 * attaches the click and context-menu listeners once per holder. Those listeners read the holder's
 * adapter position only when the event fires, so a recycled holder always reports the row it shows
 * now. setPlaylist and setCacheSnapshot only swap references, so the next bind reads whatever is
 * current.
 */
package com.mivorio.dev381207.app648057;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The list screens' playlist rows: each row shows the item's title and description, and with a
 * cache its cache state and resume point; the playlist's current track is highlighted. A click
 * and a long-press (context menu) report the row's position to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    /** Background of the current track's row. */
    static final int HIGHLIGHT_COLOR = 0xFFFFE0B2;

    /**
     * Receives the adapter position of the tapped row, as read when the tap happens.
     */
    public interface EpisodeClickListener
    {
        void onEpisodeClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Inflated for every row; RowHolder looks up row_title, row_description and row_status in it,
     * and any of them may be absent.
     */
    private final int rowLayout;
    private Playlist playlist;
    private CacheSnapshot cache;

    public PlaylistAdapter(Context context, EpisodeClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, CacheSnapshot cache, int rowLayout)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
    }

    /** Replaces the playlist; the caller notifies the change. */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    /** Sets the cache the rows read their state from; null shows no cache state. */
    public void setCacheSnapshot(CacheSnapshot cache)
    {
        this.cache = cache;
    }

    /** The item at the position, or null when there is none. */
    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        // With no playlist the list has zero rows, so no row is ever bound against a null
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
                // removed or before a layout pass, and that value is passed on unchecked.
                clickListener.onEpisodeClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Same position rule as the click: the menu listener may receive NO_POSITION.
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        setText(holder.title, item.title);
        setText(holder.description, item.description);
        String status = null;
        // Example: a state other than NONE with progress 0 gives just the state label; no state
        // with progress above 0 gives just the resume text; both give "label · resume". When both
        // are absent status stays null and setText hides the view.
        if (cache != null) {
            CacheItem.CacheState state = cache.getStatus(item.uri);
            if (state != null && state != CacheItem.CacheState.NONE) {
                status = state.getLabel(context);
            }
            int progress = cache.getDownloadProgress(item.uri);
            if (progress > 0) {
                String resume = context.getString(R.string.row_resume_at, TimeFormatter.formatMillis(progress));
                status = status != null ? status + " · " + resume : resume;
            }
        }
        setText(holder.status, status);
        // playlist is not null here, because getItem returned an item. Every bound row sets its
        // background, so a recycled row never keeps an old highlight.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ? HIGHLIGHT_COLOR : Color.TRANSPARENT);
    }

    private static void setText(TextView view, String text)
    {
        // A view the row layout lacks is skipped.
        if (view != null) {
            view.setText(text);
            // Null and "" both collapse the view with GONE, so empty rows leave no blank line.
            view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    static class RowHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View itemView)
        {
            super(itemView);
            // findViewById returns null when the row layout has no such id, and setText tolerates
            // that.
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            status = (TextView) itemView.findViewById(R.id.row_status);
        }
    }
}
