/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.ixrolix.music.smratdev;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio585920 owner;


  TrackInfoErrorRunnable(Audio585920 audio)
  {
    owner = audio;
  }
  
  public final void run()
  {
	  owner.removeDialog(3);
	  Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
