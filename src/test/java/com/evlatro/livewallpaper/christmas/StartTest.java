package com.evlatro.livewallpaper.christmas;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void componentsStart()
	{
		WallpaperActivity activity = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
		assertNotNull(activity.findViewById(R.id.item10));
		WallpaperSettingsActivity settings = Robolectric.buildActivity(WallpaperSettingsActivity.class).setup().get();
		assertNotNull(settings.findViewById(R.id.button_cancelSettings));
		Wallpaper service = Robolectric.buildService(Wallpaper.class).create().get();
		service.onCreateEngine();
		assertNotNull(BitmapPool.GetInstance().BackgroundImage);
		System.out.println("bg " + BitmapPool.GetInstance().BackgroundImage.getWidth() + "x" + BitmapPool.GetInstance().BackgroundImage.getHeight() + " ratio " + BitmapPool.GetInstance().Ratio);
	}
}
