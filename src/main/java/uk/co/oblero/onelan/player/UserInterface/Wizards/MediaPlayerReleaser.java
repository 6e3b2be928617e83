/*
 * Runnable that calls release on the media player it was built with. Once it has run, that player
 * can no longer be used.
 */
package uk.co.oblero.onelan.player.UserInterface.Wizards;

import android.media.MediaPlayer;

final class MediaPlayerReleaser implements Runnable {

	private final MediaPlayer player;

	private MediaPlayerReleaser( MediaPlayer player )
	{
		this.player = player;
	}

	public static Runnable create( MediaPlayer player )
	{
		return new MediaPlayerReleaser( player );
	}

	@Override
	public void run()
	{
		player.release();
	}
}
