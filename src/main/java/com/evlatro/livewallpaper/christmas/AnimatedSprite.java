package com.evlatro.livewallpaper.christmas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A sheet of mFrameNumber equal frames, side by side or stacked. The current frame is drawn scaled
 * with its bottom edge centred on (mPosX, mPosY).
 */
public class AnimatedSprite
{
	public Bitmap mBitmapSprite;
	public int mPosX;
	public int mPosY;
	public int mCurrentFrame;

	private float mScale;
	private int mFps;
	private int mFrameNumber;
	private boolean mIsPlayOnce;
	private boolean mIsPlay;
	private boolean mIsHorizontal;
	private boolean mIsForward;
	private long mFrameTimer;
	private Rect mSourceRect;
	private RectF mDestRect;

	public AnimatedSprite(Bitmap bitmapSprite, int x, int y, float scale, int fps, int frameNumber, boolean isPlayOnce, boolean isPlay, boolean isHorizontal)
	{
		mBitmapSprite = bitmapSprite;
		mPosX = x;
		mPosY = y;
		mScale = scale;
		mFps = fps;
		mFrameNumber = frameNumber;
		mIsPlayOnce = isPlayOnce;
		mIsPlay = isPlay;
		mIsHorizontal = isHorizontal;
		mIsForward = true;
		mCurrentFrame = 0;
		mFrameTimer = 0;
		mSourceRect = new Rect();
		mDestRect = new RectF();
	}

	private int getFrameWidth()
	{
		return mIsHorizontal ? mBitmapSprite.getWidth() / mFrameNumber : mBitmapSprite.getWidth();
	}

	private int getFrameHeight()
	{
		return mIsHorizontal ? mBitmapSprite.getHeight() : mBitmapSprite.getHeight() / mFrameNumber;
	}

	public int getWidth()
	{
		return (int) (getFrameWidth() * mScale);
	}

	/**
	 * A play-once run is finished when it stands on the last frame of its direction.
	 */
	private boolean isFinished()
	{
		return mIsPlayOnce && mCurrentFrame == (mIsForward ? mFrameNumber - 1 : 0);
	}

	/**
	 * Advances by the elapsed time at mFps while playing, then draws the current frame. Returns
	 * true once a play-once run has reached its last frame in the current direction.
	 */
	public boolean draw(Canvas canvas, long dt, Paint paint)
	{
		if (mIsPlay)
		{
			mFrameTimer += dt;
			long frameTime = 1000 / mFps;
			while (mFrameTimer >= frameTime && !isFinished())
			{
				mFrameTimer -= frameTime;
				mCurrentFrame = (mCurrentFrame + (mIsForward ? 1 : mFrameNumber - 1)) % mFrameNumber;
			}
			// A finished run holds no time over, so a turned run starts from a full frame.
			if (isFinished())
				mFrameTimer = 0;
		}

		int frameWidth = getFrameWidth();
		int frameHeight = getFrameHeight();
		if (mIsHorizontal)
			mSourceRect.set(mCurrentFrame * frameWidth, 0, (mCurrentFrame + 1) * frameWidth, frameHeight);
		else
			mSourceRect.set(0, mCurrentFrame * frameHeight, frameWidth, (mCurrentFrame + 1) * frameHeight);

		float width = frameWidth * mScale;
		mDestRect.set(mPosX - width / 2, mPosY - frameHeight * mScale, mPosX + width / 2, mPosY);
		canvas.drawBitmap(mBitmapSprite, mSourceRect, mDestRect, paint);

		return isFinished();
	}

	public void setDirection(boolean forward)
	{
		mIsForward = forward;
	}

	public void reset()
	{
		mCurrentFrame = 0;
		mFrameTimer = 0;
	}

	public void play()
	{
		mIsPlay = true;
	}
}
