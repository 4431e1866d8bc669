/*
 * Holds one shared set of loaded images, sprites and display state, made on the first GetInstance
 * call and kept for the process; the engine and scene read and replace its public fields directly,
 * so the only synchronisation is on creating the instance.
 */
package com.evlatro.livewallpaper.christmas;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * The process-wide image cache shared by the engine and the scene. Each BitmapInfo starts empty,
 * never null; sprites start null until the engine loads them.
 */
public class BitmapPool
{
	/**
	 * Host.startEngine sets this back to null by reflection so each test starts from an empty
	 * pool; renaming the field breaks that.
	 */
	private static BitmapPool sInstance = null;

	public static class BitmapInfo
	{
		public Bitmap Bitmap = null;
		/**
		 * Scale this image was loaded at, which can differ from the pool's Ratio after a resize.
		 */
		public float Ratio = 1f;
		public int ImageId = 0;
	}

	public static synchronized BitmapPool GetInstance()
	{
		if (sInstance == null)
			sInstance = new BitmapPool();
		return sInstance;
	}

	/**
	 * Display-to-design scale, for example 0.5 on a 960 px high display, as WallpaperTest checks.
	 */
	public float Ratio = 1f;

	public Bitmap BackgroundImage = null;
	public Bitmap SkyImage = null;
	public int CurrentBackgroundImageIndex = 0;
	public int CurrentSkyImageIndex = 0;
	public boolean CurrentIsNight = false;
	public boolean CurrentIsSunset = false;
	public boolean IsPortraitBackgroundImage = false;
	public boolean IsPortraitSkyImage = false;

	public BitmapInfo CloudImage = new BitmapInfo();
	public BitmapInfo PlaneImage = new BitmapInfo();
	public BitmapInfo BalloonImage = new BitmapInfo();
	public BitmapInfo SmokeImage = new BitmapInfo();
	public BitmapInfo CityLightImage = new BitmapInfo();
	public BitmapInfo TreeLightImage = new BitmapInfo();
	public BitmapInfo Moon = new BitmapInfo();
	public BitmapInfo SmallHouse = new BitmapInfo();
	public BitmapInfo BallImage = new BitmapInfo();
	public BitmapInfo TitleImage = new BitmapInfo();
	public BitmapInfo SleighSprite = new BitmapInfo();
	public BitmapInfo PushingElfSprite = new BitmapInfo();
	public BitmapInfo DeerSprite = new BitmapInfo();

	public AnimatedSprite Santa = null;
	public AnimatedSprite Santa_gift = null;
	public AnimatedSprite ChildUnhappy = null;
	public AnimatedSprite Childhappy = null;
	public AnimatedSprite ChildPlayBalloon = null;
	public AnimatedSprite Elf = null;
	public AnimatedSprite Sleigh = null;
	public AnimatedSprite PushingElf = null;
	public ArrayList<AnimatedSprite> Deers = null;
}
