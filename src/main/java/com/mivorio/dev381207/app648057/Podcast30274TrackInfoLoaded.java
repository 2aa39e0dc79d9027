/*
 * TrackInfoListener that fills a Podcast30274 screen's six track info fields from one item and an
 * optional TrackInfo. It then updates the views and opens dialog 2.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30274TrackInfoLoaded implements TrackInfoListener
{
   final Podcast30274 podcast;
   final AudioItem item;

   Podcast30274TrackInfoLoaded(Podcast30274 podcast, AudioItem audioitem)
   {
      this.podcast = podcast;
      item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
      podcast.removeDialog(3);
      podcast.clearTrackInfo();
      // The title always comes from the item, whether or not trackinfo is null.
      podcast.trackInfoTitle = item.title;
      // Without track info the artist, album and year are cleared so no values from an earlier
      // item remain.
      if (trackinfo != null)
      {
         podcast.trackInfoArtist = trackinfo.artist;
         podcast.trackInfoAlbum = trackinfo.album;
         podcast.trackInfoYear = trackinfo.year;
      } else
      {
         podcast.trackInfoArtist = "";
         podcast.trackInfoAlbum = "";
         podcast.trackInfoYear = "";
      }
      // Always cleared for items, whatever the track info holds.
      podcast.trackInfoShoutcast = "";
      podcast.trackInfoDescription = item.description;
      // Runs only after all six fields are assigned.
      podcast.updateTrackInfoViews();
      podcast.showingTrackInfo = true;
      // On this path refreshTrackInfo comes after the views are updated and the flag is set, just
      // before dialog 2 opens.
      podcast.refreshTrackInfo();
      podcast.showDialog(2);
   }
}
