package com.evlatro.livewallpaper.christmas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part for the launcher and the tests: starts the wallpaper service and gives its
 * engine a surface of the display's size, as the system does.
 */
public class Host
{
	/**
	 * Stores key=value pairs where the engine reads them, as the settings screen does: check boxes
	 * as booleans, lists as strings.
	 */
	public static void store(String... pairs)
	{
		SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
				.getSharedPreferences(Wallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit();
		for (String pair : pairs)
		{
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length < 2)
				continue;
			if (keyValue[1].equals("true") || keyValue[1].equals("false"))
				editor.putBoolean(keyValue[0], Boolean.parseBoolean(keyValue[1]));
			else
				editor.putString(keyValue[0], keyValue[1]);
		}
		editor.commit();
	}

	/** Starts the engine from an empty BitmapPool, after storing the given settings. */
	public static Wallpaper.WallpaperEngine startEngine(String... settings)
	{
		ReflectionHelpers.setStaticField(BitmapPool.class, "sInstance", null);
		store(settings);
		Wallpaper service = Robolectric.buildService(Wallpaper.class).create().get();
		Point size = new Point();
		service.getWindowManager().getDefaultDisplay().getSize(size);
		ShadowSurfaceHolder.sFrame = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
		ShadowSurfaceHolder.sFrames = 0;
		Wallpaper.WallpaperEngine engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, size.x, size.y);
		engine.onVisibilityChanged(true);
		return engine;
	}

	/** Advances the main looper's clock, running the draw loop as it goes. */
	public static void run(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The frame's colour at (x, y), without alpha. */
	public static int pixel(int x, int y)
	{
		return ShadowSurfaceHolder.sFrame.getPixel(x, y) & 0xFFFFFF;
	}

	/** Sets the default time zone so that the local hour is now the given one. */
	public static void setHour(int hour)
	{
		int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24);
		TimeZone.setDefault(new SimpleTimeZone((hour - utcHour) * 3600000, "hour" + hour));
	}

	public static Bitmap screenshot(Activity activity)
	{
		shadowOf(Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}
}
