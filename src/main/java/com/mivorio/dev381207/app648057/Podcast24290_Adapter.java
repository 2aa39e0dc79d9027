package com.mivorio.dev381207.app648057;

import android.content.Context;

/** The playlist adapter under the name one family uses. */
public class Podcast24290_Adapter extends PlaylistAdapter
{
    public Podcast24290_Adapter(Context context, EpisodeClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, CacheSnapshot cache, int rowLayout)
    {
        super(context, clickListener, menuListener, playlist, cache, rowLayout);
    }
}
