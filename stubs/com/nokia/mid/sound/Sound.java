/*
 * Stand-in for Nokia's UI API Sound, which no registry serves. A sound chip is a device: this one
 * keeps the clip and whether it plays, and makes no audio.
 */
package com.nokia.mid.sound;

public class Sound
{
	private byte[] data;
	private boolean playing;

	public Sound(byte[] data, int type)
	{
		this.data = data;
	}

	/**
	 * Unlike Nokia's Sound, this makes no audio and ignores the loop count.
	 */
	public void play(int loop)
	{
		playing = true;
	}

	public void stop()
	{
		playing = false;
	}

	public void release()
	{
		stop();
		data = null;
	}
}
