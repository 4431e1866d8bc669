package com.evlatro.livewallpaper.christmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SceneTest
{
	private final TimeZone mTimeZone = TimeZone.getDefault();

	@After
	public void restoreTimeZone()
	{
		TimeZone.setDefault(mTimeZone);
	}

	/** Runs the main looper until the engine has drawn one more frame. */
	private static void nextFrame()
	{
		int frames = ShadowSurfaceHolder.sFrames;
		while (ShadowSurfaceHolder.sFrames == frames)
			Host.run(1);
	}

	@Test
	public void santaSequenceWalksThroughEveryStateAndStartsAgain()
	{
		Wallpaper.WallpaperEngine engine = Host.startEngine("DayStatus=1", "EnableSnow=false", "EnableCloud=false",
				"EnableChildPlayBalloon=true", "EnableDeers=true", "IsEnableTitle=true");
		Scene scene = ReflectionHelpers.getField(engine, "scene");
		List<Integer> states = new ArrayList<Integer>();
		float titleAlpha = 0;
		while (states.size() < 12 && ShadowSurfaceHolder.sFrames < 4000)
		{
			nextFrame();
			if (states.isEmpty() || states.get(states.size() - 1) != scene.mSantaState)
			{
				states.add(scene.mSantaState);
				// Santa has stopped beside the child, at (365, 768), and hands the gift out.
				if (scene.mSantaState == 4)
					assertEquals(0xD2141E, Host.pixel(395, 710));
			}
			if (scene.mSantaState == 9)
				titleAlpha = Math.max(titleAlpha, scene.mTitleFadeInOutAlpha);
		}
		// State 0 falls through to 1 within a frame; 10 sends it back to 0.
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 1), states);
		assertTrue(titleAlpha > 255);
	}

	@Test
	public void aDisabledPartMakesItsStateAdvanceAtOnce()
	{
		Wallpaper.WallpaperEngine engine = Host.startEngine("DayStatus=1");
		Scene scene = ReflectionHelpers.getField(engine, "scene");
		// Without ball play, state 1 goes to Santa's arrival.
		nextFrame();
		assertEquals(3, scene.mSantaState);
		// Without the child, there is nobody to give the gift to: 3 goes to Santa leaving.
		Host.store("EnableChild=false");
		nextFrame();
		assertEquals(3, scene.mSantaState);
		nextFrame();
		assertEquals(7, scene.mSantaState);
	}

	@Test
	public void dayIsTheHalfOpenHourRangeAndSunsetTheEndHour()
	{
		WallpaperSettings settings = new WallpaperSettings();
		Scene scene = new Scene(settings, null);
		settings.EnableSunset = true;
		Host.setHour(5);
		assertFalse(scene.IsDay());
		Host.setHour(6);
		assertTrue(scene.IsDay());
		assertFalse(scene.IsSunset());
		Host.setHour(17);
		assertFalse(scene.IsDay());
		assertTrue(scene.IsSunset());
		Host.setHour(18);
		assertFalse(scene.IsSunset());

		Host.setHour(17);
		settings.EnableSunset = false;
		assertFalse(scene.IsSunset());
		// A start that is not before the end is never day.
		settings.DayStartTime = 17;
		settings.DayEndTime = 6;
		Host.setHour(20);
		assertFalse(scene.IsDay());
	}

	@Test
	public void snowLevelGivesTheFlakeCount()
	{
		WallpaperSettings settings = new WallpaperSettings();
		Scene scene = new Scene(settings, null);
		int[] counts = { 50, 50, 90, 200, 300, 50 };
		for (int level = 0; level < counts.length; level++)
		{
			settings.SnowLevel = level;
			assertEquals(counts[level], scene.getNoOfSnowElement());
		}
	}
}
