/*
 * Runnable that replaces dialog 3 with dialog 2 on Podcast30265, building the track fields from
 * the AudioItem alone.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30265ShowTrackInfo implements Runnable {
	final Podcast30265 podcast;
	final AudioItem item;

	Podcast30265ShowTrackInfo(Podcast30265 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
        // Same path as with empty track info: only the title and description come from the item,
        // and every other field is blanked.
        podcast.removeDialog(3);
        // Clears the request before any field is written, so nothing set below is overwritten by
        // it.
        podcast.clearTrackInfoRequest();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Runs after all six fields hold this item's values, and before showingTrackInfo is set.
        podcast.resetTrackInfoScroll();
        podcast.showingTrackInfo = true;
        // Opens only after every field and the flag are set, so the dialog starts from this item.
        podcast.showDialog(2);
	}

}
