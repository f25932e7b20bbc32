/*
 * Plays one of four preloaded clips through the Nokia Sound API, holding at most one Sound at a
 * time. The requested id is stored in GameCore.pendingSound even when sound is off, so replay can
 * play it later.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

public final class SoundPlayer
{
	private static byte[][] clips;

	private static Sound player;

	private static int[] soundIds = { 65536, 65537, 65538, 65539 };

	public static void loadClips()
	{
		try
		{
			clips = new byte[soundIds.length][];
			for (int i = 0; i < clips.length; i++)
				clips[i] = ResourceLoader.getResource(soundIds[i]);
		}
		catch (Exception e)
		{
		}
	}

	public static void play(int id)
	{
		GameCore.pendingSound = id;
		if (!Settings.soundEnabled || GameCore.muted || !Settings.soundOn)
			return;
		try
		{
			// The previous Sound is stopped and released before a new one is created.
			stop();
			player = new Sound(clips[id], 1);
			player.play(0);
		}
		catch (Exception e)
		{
		}
	}

	public static void stop()
	{
		try
		{
			if (player != null)
			{
				player.stop();
				player.release();
				player = null;
			}
		}
		catch (Exception e)
		{
		}
	}

	public static boolean replay()
	{
		if (player != null)
		{
			try
			{
				player.play(0);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// When no Sound exists, play falls back to the last requested id.
			play(GameCore.pendingSound);
		}
		return true;
	}
}
