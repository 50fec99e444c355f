package com.ixrolix.music.smratdev;

/**
 * Forwards download results for one item to the owner's track info display.
 */
final class AudioItemResultListener implements DownloadTask.Listener
{
	final Audio585920 owner;
	final AudioItem item;

	AudioItemResultListener(Audio585920 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult res) {
		owner.showTrackInfo(item, res);
	}

	@Override
	public final void onFileError(String html, int statusCode)
	{
		// Only status codes -3 and -1 store the HTML; all other errors are dropped.
		if (statusCode != -3 && statusCode != -1) {
			return;
		}
		owner.lastStatusHtml = html;
	}
}
