package com.evlatro.livewallpaper.christmas;

/**
 * The scene builds one firework with its count of rockets; nothing draws it yet.
 */
public class Firework
{
	private int mCount;

	public Firework(int count)
	{
		mCount = count;
	}
}
