/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and description, blanking the
 * other fields. refreshTrackInfoDialog runs right after clearTrackInfo, before the fields are
 * filled, and updateTrackInfoViews shows them later.
 */
package com.ixrolix.music.smratdev;

final class AudioTrackLoadRunnable implements Runnable {
    final Audio585920 owner;
    final AudioItem         item;

    AudioTrackLoadRunnable(Audio585920 owner, AudioItem item) {
        this.owner  = owner;
        this.item = item;
    }

    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.refreshTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
