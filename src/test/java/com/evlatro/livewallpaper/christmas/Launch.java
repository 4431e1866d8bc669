/*
 * Runs the launcher screen, the settings screen and then the engine for the given seconds,
 * printing every intent each screen starts and saving a PNG of each screen and of the frame after
 * each second.
 */
package com.evlatro.livewallpaper.christmas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric: mvn -q test -Dtest=Launch, with -Dlaunch.display
 * (qualifiers), -Dlaunch.seconds and -Dlaunch.settings (key=value,...). Screenshots go to
 * target/launch.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	private final File mOut = new File("target/launch");

	@Test
	public void launch() throws Exception
	{
		// Default display: a portrait phone of 360x640 dp at xxhdpi.
		RuntimeEnvironment.setQualifiers(System.getProperty("launch.display", "w360dp-h640dp-port-xxhdpi"));
		int seconds = Integer.getInteger("launch.seconds", 5);
		mOut.mkdirs();

		// An unset property splits to one empty string, which Host.store skips because it has no
		// '='.
		String[] pairs = System.getProperty("launch.settings", "").split(",");
		Host.store(pairs);
		System.out.println("settings stored: " + String.join(", ", pairs));

		Activity launcher = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
		save(Host.screenshot(launcher), "launcher.png");
		launcher.findViewById(R.id.btn_set_wallpaper).performClick();
		printIntents(launcher);

		Activity settings = Robolectric.buildActivity(WallpaperSettingsActivity.class).setup().get();
		save(Host.screenshot(settings), "settings.png");
		settings.findViewById(R.id.button_cancelSettings).performClick();
		printIntents(settings);

		// Called with no settings, so the ones stored above are what the engine reads; the surface
		// takes the display size from the qualifiers.
		Wallpaper.WallpaperEngine engine = Host.startEngine();
		System.out.println("Wallpaper engine started on a " + ShadowSurfaceHolder.sFrame.getWidth() + "x"
				+ ShadowSurfaceHolder.sFrame.getHeight() + " surface");
		for (int second = 1; second <= seconds; second++)
		{
			Host.run(1000);
			save(ShadowSurfaceHolder.sFrame, "wallpaper-" + second + "s.png");
			System.out.println("second " + second + ": " + ShadowSurfaceHolder.sFrames + " frames drawn");
		}
		// Hiding the engine stops the draw loop before the test ends.
		engine.onVisibilityChanged(false);
	}

	private void printIntents(Activity activity)
	{
		Intent intent;
		// Drains the queue of started intents, so none is printed twice.
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null)
			System.out.println(activity.getClass().getSimpleName() + " sent " + intent);
		System.out.println(activity.getClass().getSimpleName() + (activity.isFinishing() ? " finished" : " open"));
	}

	private void save(Bitmap bitmap, String name) throws Exception
	{
		File file = new File(mOut, name);
		try (FileOutputStream stream = new FileOutputStream(file))
		{
			// The quality of 100 is ignored for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("wrote " + file);
	}
}
