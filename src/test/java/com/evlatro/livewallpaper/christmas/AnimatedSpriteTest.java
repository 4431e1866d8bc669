/*
 * Draws sprites from generated four-frame sheets onto a 40x40 bitmap and checks frame choice,
 * placement, scaling and play-once stops by the colour drawn.
 */
package com.evlatro.livewallpaper.christmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimatedSpriteTest
{
	private static final int[] COLORS = { 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00 };

	/**
	 * Never cleared between draws; each frame is opaque and drawn over the same rectangle, so the
	 * last draw wins.
	 */
	private final Bitmap mTarget = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
	private final Canvas mCanvas = new Canvas(mTarget);

	/** A sheet of four 10x10 frames, each one colour, side by side or stacked. */
	private static Bitmap sheet(boolean isHorizontal)
	{
		Bitmap sheet = Bitmap.createBitmap(isHorizontal ? 40 : 10, isHorizontal ? 10 : 40, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		for (int i = 0; i < 4; i++)
		{
			paint.setColor(0xFF000000 | COLORS[i]);
			new Canvas(sheet).drawRect(isHorizontal ? i * 10 : 0, isHorizontal ? 0 : i * 10, isHorizontal ? i * 10 + 10 : 10,
					isHorizontal ? 10 : i * 10 + 10, paint);
		}
		return sheet;
	}

	private int drawnColor(AnimatedSprite sprite, long dt)
	{
		sprite.draw(mCanvas, dt, null);
		// Samples the pixel just above the bottom-centre anchor, which lies inside any drawn
		// frame.
		return mTarget.getPixel(sprite.mPosX, sprite.mPosY - 1) & 0xFFFFFF;
	}

	@Test
	public void framesAdvanceWithTimeAndALoopWraps()
	{
		AnimatedSprite sprite = new AnimatedSprite(sheet(true), 20, 30, 1f, 10, 4, false, true, true);
		assertEquals(COLORS[0], drawnColor(sprite, 0));
		// At 10 fps a frame lasts 100 ms: 250 ms moves two frames to 2 with 50 ms kept, so 50 more
		// reaches 3 and 100 after that wraps to 0.
		assertEquals(COLORS[2], drawnColor(sprite, 250));
		assertEquals(COLORS[3], drawnColor(sprite, 50));
		assertEquals(COLORS[0], drawnColor(sprite, 100));
		sprite.setDirection(false);
		// Backwards, a step adds three modulo four, taking 0 to 3.
		assertEquals(COLORS[3], drawnColor(sprite, 100));
	}

	@Test
	public void stackedFramesAreScaledWithTheirBottomCentredOnThePosition()
	{
		AnimatedSprite sprite = new AnimatedSprite(sheet(false), 20, 30, 2f, 10, 4, false, true, false);
		assertEquals(20, sprite.getWidth());
		assertEquals(COLORS[1], drawnColor(sprite, 100));
		// At scale 2 the 10x10 frame covers x 10..30 and y 10..30, so (9, 11) and (20, 9) lie just
		// outside it.
		assertEquals(COLORS[1], mTarget.getPixel(11, 11) & 0xFFFFFF);
		assertEquals(0, mTarget.getPixel(9, 11));
		assertEquals(0, mTarget.getPixel(20, 9));
	}

	@Test
	public void aPlayOnceRunStopsAndReportsFinishedEachWay()
	{
		AnimatedSprite sprite = new AnimatedSprite(sheet(true), 20, 30, 1f, 10, 4, true, true, true);
		assertFalse(sprite.draw(mCanvas, 200, null));
		assertTrue(sprite.draw(mCanvas, 100, null));
		// Once finished on frame 3, further time is dropped rather than stored.
		assertTrue(sprite.draw(mCanvas, 500, null));
		assertEquals(3, sprite.mCurrentFrame);

		sprite.setDirection(false);
		assertFalse(sprite.draw(mCanvas, 100, null));
		assertEquals(2, sprite.mCurrentFrame);
		// From 2, 300 ms gives 1 then 0, where the run stops going backwards.
		assertTrue(sprite.draw(mCanvas, 300, null));
		assertEquals(0, sprite.mCurrentFrame);

		sprite.setDirection(true);
		sprite.draw(mCanvas, 250, null);
		sprite.reset();
		assertEquals(0, sprite.mCurrentFrame);
		assertFalse(sprite.draw(mCanvas, 0, null));
	}
}
