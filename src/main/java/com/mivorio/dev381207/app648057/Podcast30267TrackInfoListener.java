/*
 * Fills the activity's track info fields for one Podcast30267 item from the item and, when
 * present, the fetched TrackInfo. It then refreshes the views and opens DIALOG_TRACK_INFO.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30267TrackInfoListener implements TrackInfoListener {

    final Podcast30267 outer;
    final AudioItem     item;

    Podcast30267TrackInfoListener(Podcast30267 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the fields filled in below.
		outer.removeDialog(PodcastListScreen.DIALOG_GETTING_TRACK_INFO);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			// A null trackInfo still opens the dialog, with artist, album and year cleared so
			// values from an earlier item do not show.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Cleared on both branches, so a shoutcast value never carries over from an earlier item.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Views are updated only after every field holds this item's values.
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(PodcastListScreen.DIALOG_TRACK_INFO);
	}
}
