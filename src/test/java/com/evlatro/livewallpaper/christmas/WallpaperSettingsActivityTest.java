/*
 * Checks the settings screen against the engine: every key the engine reads has a preference,
 * values land in the engine's preferences file, the screen stops listening once destroyed, and a
 * running engine redraws after a preference changes.
 */
package com.evlatro.livewallpaper.christmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsActivityTest
{
	/** Every key WallpaperEngine.updateSettings reads. */
	private static final String[] KEYS = { "SnowLevel", "EnableSnow", "EnableCloud", "EnableSanta", "EnableBalloon",
			"EnablePlane", "EnableSmoke", "EnableTreeLight", "EnableSleigh", "EnableChild", "EnableChildPlayBalloon",
			"EnableElf", "EnableDeers", "CloudSpeedLevel", "DayStatus", "DayStartTime", "DayEndTime", "BackgroundIndex",
			"EnableMoon", "MoonScale", "MoonTypes", "MoonIndex", "BalloonWordIndex", "BalloonTypeIndex", "EnableSunset",
			"BalloonTopLevel", "BalloonXPos", "IsEnableTitle" };

	private final WallpaperSettingsActivity mActivity = Robolectric.buildActivity(WallpaperSettingsActivity.class).setup().get();

	@Test
	public void eachEngineKeyHasAPreferenceStoredWhereTheEngineReads()
	{
		for (String key : KEYS)
			assertNotNull(key, mActivity.findPreference(key));
		((ListPreference) mActivity.findPreference("SnowLevel")).setValue("2");
		// List values are kept as strings, the form Host.store also uses for them.
		assertEquals("2", mActivity.getSharedPreferences(Wallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE).getString("SnowLevel", null));
	}

	@Test
	public void cancelClosesAndTheClosedScreenStopsListening()
	{
		// A controller of its own, so this screen can be taken through pause, stop and destroy.
		ActivityController<WallpaperSettingsActivity> controller = Robolectric.buildActivity(WallpaperSettingsActivity.class).setup();
		controller.get().findViewById(R.id.button_cancelSettings).performClick();
		assertTrue(controller.get().isFinishing());

		controller.pause().stop().destroy();
		// mListeners is the preferences object's internal map keyed by registered listener; the
		// destroyed activity must no longer be a key.
		Map<?, ?> listeners = ReflectionHelpers.getField(mActivity.getSharedPreferences(Wallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE), "mListeners");
		assertFalse(listeners.containsKey(controller.get()));
	}

	@Test
	public void theRunningWallpaperFollowsAChangedPreference()
	{
		// The engine and this screen share one preferences file, so a change made here reaches the
		// engine.
		Host.startEngine("DayStatus=1", "EnableSnow=false", "EnableCloud=false");
		Host.run(1000);
		// The elf's frame is 50x80 at this display's half scale, its bottom centred on (254, 741).
		assertEquals(0x1EC81E, Host.pixel(254, 701));

		((CheckBoxPreference) mActivity.findPreference("EnableElf")).setChecked(false);
		Host.run(100);
		assertNull(BitmapPool.GetInstance().Elf);
		// With the elf gone, the ground colour shows where it stood, 100 ms after the change.
		assertEquals(0xF0F5FA, Host.pixel(254, 701));
	}
}
