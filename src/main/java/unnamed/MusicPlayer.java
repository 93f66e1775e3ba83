/*
 * Plays one MIDI resource at a time through an MMAPI player and keeps its volume level; GameView's
 * loop calls stop and then play to switch tracks. setVolume ties the volume to
 * GameView.musicEnabled, and stop releases the player and forgets the track name.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
	private static Player player;
	private static VolumeControl volumeControl;
	static private int volLevel = 50;
	private static String musicName;
	private static int n;

	static
	{
		new Hashtable();
	}

	/**
	 * Loops the track indefinitely (loop count -1); any failure, including a missing resource, is
	 * printed and swallowed.
	 */
	public static final void play(String name, int loopCount)
	{
		if (name == null) return;

		musicName = name;
		n = -1;

		try
		{
			InputStream in = MusicPlayer.class.getResourceAsStream(
					musicName);

			player = Manager.createPlayer(in, "audio/midi");
			// Realizes and then prefetches the player so its volume control can be fetched and set
			// before start.
			if (player.getState() == Player.UNREALIZED)
			{
				player.realize();
			}
			if (player.getState() == Player.REALIZED)
			{
				player.prefetch();
			}
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
			volumeControl.setLevel(volLevel);
			player.setLoopCount(n);
			player.start();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Zero stops and disables music. Coming up from zero, or with music disabled, music is enabled
	 * and the current path queued again through GameView.playMusic; otherwise only the live volume
	 * changes.
	 */
	public static final void setVolume(int vol)
	{
		if (vol == 0)
		{
			stop();
			GameView.musicEnabled = false;
			return;
		}
		if (volLevel == 0)
		{
			volLevel = vol;
			if (!GameView.musicEnabled) GameView.musicEnabled = true;

			if (GameView.musicPath != null)
			{
				GameView.playMusic(GameView.musicPath);
			}
		} else
		{
			volLevel = vol;

			if (volumeControl != null && musicName != null)
			{
				volumeControl.setLevel(volLevel);
			}

			if (!GameView.musicEnabled)
			{
				GameView.musicEnabled = true;
				if (GameView.musicPath != null)
				{
					GameView.playMusic(GameView.musicPath);
				}
			}
		}

		if (vol == 0) stop();
	}

	/**
	 * 停止并释放当前播放器。
	 */
	public static final void stop()
	{
		try
		{
			if (player != null)
			{
				player.deallocate();
				player.close();
				player = null;
				volumeControl = null;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// The name is cleared even without a player, so setVolume won't set a level on a released
		// control.
		musicName = null;
	}
}
