/*
 * Opens DIALOG_TRACK_INFO on Podcast30267 for one item without any fetched metadata.
 */
package com.mivorio.dev381207.app648057;

/**
 * Same outcome as Podcast30267TrackInfoListener with no track info: only title and description are kept, and the
 * other fields are cleared.
 */
final class Podcast30267TrackInfoRunnable implements Runnable {

    final Podcast30267 outer;
    final AudioItem     item;

    Podcast30267TrackInfoRunnable(Podcast30267 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
		outer.removeDialog(PodcastListScreen.DIALOG_GETTING_TRACK_INFO);
		outer.clearTrackInfo();
		// Called before the fields are written. Podcast30267TrackInfoListener calls it just before
		// showDialog instead.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Refreshes the views only after all six fields are set, so none shows a stale value.
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(PodcastListScreen.DIALOG_TRACK_INFO);
	}
}
