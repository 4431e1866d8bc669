/*
 * Runs the engine through Host and checks it by sampled pixel colours and by fields read through
 * reflection: which parts draw per setting, day, sunset and night images, the clock-driven fade,
 * live setting changes, rotation, taller displays and the draw loop stopping.
 */
package com.evlatro.livewallpaper.christmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The engine from Wallpaper.onCreateEngine() on a 540x960 display, half the design size, drawing
 * the placeholders' colours.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest
{
	/**
	 * Sky and ground colours the placeholder images draw for each time of day and background.
	 */
	private static final int DAY_SKY = 0x78B4EB, NIGHT_SKY = 0x141E46, SUNSET_SKY = 0xE6783C;
	private static final int GROUND = 0xF0F5FA, NIGHT_GROUND = 0x6E7896, NIGHT2_GROUND = 0x3C415A;

	private final TimeZone mTimeZone = TimeZone.getDefault();

	@After
	public void restoreTimeZone()
	{
		TimeZone.setDefault(mTimeZone);
	}

	/**
	 * Only pure white counts; the ground colour is near white but not equal, and rows from 500
	 * down are left out.
	 */
	private static boolean hasSnowflake()
	{
		for (int y = 0; y < 500; y++)
			for (int x = 0; x < 540; x++)
				if (Host.pixel(x, y) == 0xFFFFFF)
					return true;
		return false;
	}

	private static int snowCount(Wallpaper.WallpaperEngine engine)
	{
		Scene scene = ReflectionHelpers.getField(engine, "scene");
		// snowmax is the number of flakes the scene's snow animation holds.
		return ((SnowAnimation) ReflectionHelpers.getField(scene, "mSnow")).snowmax;
	}

	@Test
	public void wallpaperDrawsEachPartAsItsSettingSays()
	{
		Host.startEngine("DayStatus=1", "EnableSnow=false", "EnableCloud=false");
		Host.run(1000);
		assertEquals(DAY_SKY, Host.pixel(500, 450));
		assertEquals(GROUND, Host.pixel(20, 900));
		assertEquals(0xFF3C3C, Host.pixel(165, 150)); // balloon
		assertEquals(0xFFE678, Host.pixel(190, 595)); // city light
		assertEquals(0x1EC81E, Host.pixel(254, 701)); // elf
		assertEquals(0x465AA0, Host.pixel(350, 699)); // child
		assertFalse(hasSnowflake());

		// Stored while the engine runs; the next second of frames shows the change.
		Host.store("EnableSnow=true", "EnableBalloon=false");
		Host.run(1000);
		assertTrue(hasSnowflake());
		// A disabled part leaves its pool entry without a bitmap.
		assertNull(BitmapPool.GetInstance().BalloonImage.Bitmap);
	}

	@Test
	public void dayStatusSetsDayOrNightImagesAndTheMoon()
	{
		Host.startEngine("DayStatus=2", "EnableSnow=false", "EnableCloud=false", "EnableMoon=true", "MoonTypes=1");
		Host.run(500);
		assertEquals(SUNSET_SKY, Host.pixel(500, 450));
		assertEquals(NIGHT_GROUND, Host.pixel(20, 900));
		assertNotNull(BitmapPool.GetInstance().TreeLightImage.Bitmap);
		// No moon over the sunset sky; over the dark night's sky at (814, 266) of the design.
		assertEquals(SUNSET_SKY, Host.pixel(407, 133));

		Host.store("DayStatus=3");
		Host.run(500);
		assertEquals(NIGHT_SKY, Host.pixel(500, 450));
		// The same point now shows the moon, drawn over the dark night sky.
		assertEquals(0xE6E6E6, Host.pixel(407, 133));
	}

	@Test
	public void byTheClockTheNightFadesInThroughBlack()
	{
		// The hour is set before the start so that the clock-driven mode, DayStatus 0, begins in
		// daytime.
		Host.setHour(12);
		Host.startEngine("DayStatus=0", "EnableSnow=false", "EnableCloud=false");
		Host.run(500);
		assertEquals(DAY_SKY, Host.pixel(500, 450));

		Host.setHour(20);
		Host.run(500);
		assertNotEquals(DAY_SKY, Host.pixel(500, 450));
		// Half a second into the change the sky has left day but the night images are not loaded
		// yet: the scene is fading through black.
		assertFalse(BitmapPool.GetInstance().CurrentIsNight);
		Host.run(700);
		assertTrue(BitmapPool.GetInstance().CurrentIsNight);
		Host.run(1500);
		// By 2.7 s after the hour changed, the fade back in has ended on the night sky.
		assertEquals(NIGHT_SKY, Host.pixel(500, 450));
	}

	@Test
	public void liveChangesReachTheEngine()
	{
		Wallpaper.WallpaperEngine engine = Host.startEngine("DayStatus=3", "SnowLevel=1");
		Scene scene = ReflectionHelpers.getField(engine, "scene");
		Host.run(1000);
		assertEquals(50, snowCount(engine));
		assertEquals(R.drawable.cloud_night, BitmapPool.GetInstance().CloudImage.ImageId);

		Host.store("SnowLevel=2");
		// A stored change is applied at once through the preference listener, with no frame run in
		// between.
		assertEquals(90, snowCount(engine));
		// The settings change puts the Santa sequence back to state 0.
		assertEquals(0, scene.mSantaState);
		Host.store("EnableCloud=false", "BackgroundIndex=1");
		Host.run(500);
		assertNull(BitmapPool.GetInstance().CloudImage.Bitmap);
		// Background index 1 at night gives the second night ground.
		assertEquals(NIGHT2_GROUND, Host.pixel(20, 900));

		// A value that does not parse leaves the engine drawing as it was.
		int frames = ShadowSurfaceHolder.sFrames;
		Host.store("SnowLevel=many");
		Host.run(500);
		assertEquals(90, snowCount(engine));
		// Frames keep coming, so the bad value did not stop the draw loop.
		assertTrue(ShadowSurfaceHolder.sFrames > frames);
	}

	@Test
	public void rotationReloadsTheBackgroundAndResizesTheScene()
	{
		Wallpaper.WallpaperEngine engine = Host.startEngine("DayStatus=1", "EnableSnow=false");
		Host.run(500);
		BitmapPool pool = BitmapPool.GetInstance();
		assertEquals(0.5f, pool.Ratio, 0.001f);
		assertEquals(0.5f, pool.CloudImage.Ratio, 0.001f);

		RuntimeEnvironment.setQualifiers("w1280dp-h720dp-land-mdpi");
		// Must be replaced before onSurfaceChanged, since each lockCanvas draws into this bitmap.
		ShadowSurfaceHolder.sFrame = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 1280, 720);
		Host.run(500);
		assertFalse(pool.IsPortraitBackgroundImage);
		assertEquals(1280, pool.BackgroundImage.getWidth());
		// Images scaled to the pool's Ratio follow it; the cloud keeps the scale it was loaded at.
		assertEquals(2 / 3f, pool.SmokeImage.Ratio, 0.001f);
		assertEquals(0.5f, pool.CloudImage.Ratio, 0.001f);
		assertEquals(DAY_SKY, Host.pixel(1200, 200));
		assertEquals(GROUND, Host.pixel(20, 700));
		Scene scene = ReflectionHelpers.getField(engine, "scene");
		// The snow takes the new width, so flakes fall across the whole landscape surface.
		assertEquals(1280, ((SnowAnimation) ReflectionHelpers.getField(scene, "mSnow")).ScreenWidth);
	}

	@Test
	public void aTallerDisplayIsCoveredByScalingToItsHeight()
	{
		RuntimeEnvironment.setQualifiers("w540dp-h1200dp-port-mdpi");
		Host.startEngine();
		// 1200 / 1920 = 0.625, and 0.625 × 1080 = 675, wider than the 540 px display, so the
		// background covers it by height.
		assertEquals(1200 / 1920f, BitmapPool.GetInstance().Ratio, 0.001f);
		assertEquals(675, BitmapPool.GetInstance().BackgroundImage.getWidth());
	}

	@Test
	public void drawingStopsWhileHiddenAndAfterTheSurfaceIsDestroyed()
	{
		Wallpaper.WallpaperEngine engine = Host.startEngine();
		Host.run(500);
		engine.onVisibilityChanged(false);
		int frames = ShadowSurfaceHolder.sFrames;
		Host.run(500);
		assertEquals(frames, ShadowSurfaceHolder.sFrames);

		engine.onVisibilityChanged(true);
		Host.run(500);
		// More than ten frames in 500 ms shows the loop restarted on becoming visible.
		assertTrue(ShadowSurfaceHolder.sFrames > frames + 10);

		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		frames = ShadowSurfaceHolder.sFrames;
		Host.run(500);
		assertEquals(frames, ShadowSurfaceHolder.sFrames);

		// A destroyed engine no longer follows the settings.
		int snow = snowCount(engine);
		engine.onDestroy();
		Host.store("SnowLevel=2");
		// onDestroy stops the engine listening, so the stored level leaves the snow count
		// unchanged.
		assertEquals(snow, snowCount(engine));
	}
}
