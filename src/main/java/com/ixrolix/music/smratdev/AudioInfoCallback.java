/*
 * Removes the owner's dialog 3 and fills its track-info fields from the received TrackInfo,
 * blanking artist, album and year when it is null. It then refreshes the views and dialog and
 * shows dialog 2, so the refresh already shows the new values.
 */
package com.ixrolix.music.smratdev;

final class AudioInfoCallback implements TrackInfoListener
{
	final Audio585920 owner;
	final AudioItem item;

	AudioInfoCallback(Audio585920 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(final TrackInfo t)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (t != null)
		{
			owner.trackInfoArtist = t.artist;
			owner.trackInfoAlbum = t.album;
			owner.trackInfoYear = t.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoDialog();
		owner.showDialog(2);
	}
}
