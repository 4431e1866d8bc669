package com.evlatro.livewallpaper.christmas;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The compositor's part, which Robolectric leaves out: no real surface is attached, so each
 * lockCanvas gives a new Canvas over the one frame bitmap, and posting it does nothing more.
 */
@Implements(className = "com.android.internal.view.BaseSurfaceHolder", isInAndroidSdk = false)
public class ShadowSurfaceHolder
{
	public static Bitmap sFrame;
	public static int sFrames;

	@Implementation
	protected Canvas lockCanvas()
	{
		if (sFrame == null)
			return null;
		sFrames++;
		return new Canvas(sFrame);
	}

	@Implementation
	protected void unlockCanvasAndPost(Canvas canvas)
	{
	}
}
