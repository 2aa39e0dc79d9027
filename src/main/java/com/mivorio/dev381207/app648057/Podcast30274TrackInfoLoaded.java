package com.mivorio.dev381207.app648057;

final class Podcast30274TrackInfoLoaded implements TrackInfoListener
{
   final Podcast30274 this$0;
   final AudioItem val$item;

   Podcast30274TrackInfoLoaded(Podcast30274 podcast, AudioItem audioitem)
   {
      this$0 = podcast;
      val$item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
      this$0.removeDialog(3);
      this$0.clearTrackInfo();
      this$0.trackInfoTitle = val$item.title;
      // Without track info the artist, album and year are cleared so no values from an earlier
      // item remain.
      if (trackinfo != null)
      {
         this$0.trackInfoArtist = trackinfo.artist;
         this$0.trackInfoAlbum = trackinfo.album;
         this$0.trackInfoYear = trackinfo.year;
      } else
      {
         this$0.trackInfoArtist = "";
         this$0.trackInfoAlbum = "";
         this$0.trackInfoYear = "";
      }
      // Always cleared for items, whatever the track info holds.
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$item.description;
      this$0.updateTrackInfoViews();
      this$0.showingTrackInfo = true;
      this$0.refreshTrackInfo();
      this$0.showDialog(2);
   }
}
