/*
 * Draws one frame of an animated Christmas wallpaper onto a Canvas and advances every animation by
 * the milliseconds elapsed since the previous frame. The layers are sky, moon, background, smoke,
 * balloon, elf, a looping Santa story, clouds, plane, snow and a black day/night fade overlay.
 * draw does nothing until updateSize has set both screen dimensions away from their initial -1,
 * and updateSize also creates the snow animation that draw uses when snow is enabled. Positions,
 * phases and the story's state index live in fields here and persist across frames. Sprite
 * positions are written onto the shared BitmapPool instance, and the day/night flags in
 * WallpaperSettings are both read and rewritten here.
 */
package com.evlatro.livewallpaper.christmas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class Scene {

	/**
	 * Extra offset of the ball while it flies away in state 2, in screen pixels; each update casts
	 * the sum to long, so only whole pixels are kept. State 0 sets both back to zero.
	 */
	public long mBallDX;
	public long mBallDY;

	/**
	 * Anchor of the child sprite, set by setupChildPosition; the ball's base point and its string
	 * are placed relative to it.
	 */
	float mChildX;
	float mChildY;
	private WallpaperSettings mWallpaperSettings;
	Wallpaper.WallpaperEngine mWallpaperEngine;
	private float mOffsetX;
	private float mOffsetY;
	private float mCloudX; // x
	private float mCloudY; // y
	/**
	 * Target mode chosen when a day/night fade starts; draw copies both into the settings only at
	 * the darkest point of the fade.
	 */
	private boolean ToBeIsNight;
	private boolean ToBeIsSunset;
	private float mPlaneX; // x
	private float mPlaneY; // y
	/**
	 * Vertical drift amplitude of the plane in design pixels, scaled by ratio when used; after
	 * each full phase cycle it is replaced by a random value from 3 to 9.
	 */
	private float mPlaneFloatingAmpitue; // Ampitue
	private float mPlaneFloatingThera; // Thera
	private Paint mBallStringPaint;
	/**
	 * Upper bound for the random balloon amplitude: nextInt(280) gives 0 to 279 after each cycle.
	 */
	private float mBalloonFloatingPeakAmpitue;
	private float mBalloonFloatingAmpitue; // y
	private float mBalloonFloatingThera;

	ArrayList<PointF> mDeerOffsets;

	/**
	 * Balloon pendulum state: theta is the swing angle in radians, where pi/2 is the rest angle
	 * and maps to zero rotation on screen; omega and alpha are its angular velocity and
	 * acceleration.
	 */
	float mPendulumMass; // mass
	float mPendulumLength; // length
	float mPendulumTheta; // theta
	float mPendulumOmega; // omega
	float mPendulumAlpha; // alpha
	/**
	 * Moment term dividing the torque; with the defaults it is 100*500*500/500 = 50000, so alpha
	 * reduces to 9.81*cos(theta).
	 */
	float mPendulumJ; // M
	/**
	 * Floating wobble of the ball held by the child; the amplitude is redrawn at random from 0 to
	 * 4 after each cycle.
	 */
	private float mBallFloatingPeakAmpitue;
	private float mBallFloatingAmpitue;
	private float mBallFloatingThera;
	/**
	 * Second pendulum with the same model as the balloon, used for the ball's tilt in states 1 and
	 * 2.
	 */
	float mBallPendulumMass; // mass
	float mBallPendulumLength; // length
	float mBallPendulumTheta; // theta
	float mBallPendulumOmega; // omega
	float mBallPendulumAlpha; // alpha
	float mBallPendulumJ; // M

	/**
	 * Horizontal positions of the story actors in pixels; the ±9999 starting values keep them off
	 * screen until state 0 places them.
	 */
	float mSantaX;
	float mDeerX;
	float mPusingElfX;
	float mSleighX;
	/**
	 * Exclusive bound for the sleigh's random amplitude: nextInt(7 - 3) + 3 yields 3 to 6.
	 */
	private int mSleighFloatingAmpitueContant;
	private float mSleighFloatingAmpitue;
	private float mSleighFloatingThera;
	/**
	 * Title zoom (0 to 1) and alpha used in state 9; the alpha may climb above 255 and is clamped
	 * only when it is applied to the paint.
	 */
	private float mTitleFadeInScale;
	private Paint mTitleFadeInPaint;
	public float mTitleFadeInOutAlpha;
	public boolean mTitleIsFadeInDirection;
	/**
	 * Index of the Santa story step, 0 to 9; any other value is handled by the default branch,
	 * which restarts at 0.
	 */
	int mSantaState;
	public int mScreenWidth;
	public int mScreenHeight;
	/**
	 * True once a gift animation has finished, and initially; states 7 and later show the happy
	 * child only while it is true.
	 */
	private boolean mGoneGift;
	/**
	 * Uptime in milliseconds of the previous draw call, used to derive dt.
	 */
	private long preTime;
	private Random rand;
	private SnowAnimation mSnow;
	/**
	 * Tree light alpha, bouncing between 0 and 180; the direction is +1 while it rises and -1
	 * while it falls.
	 */
	private float mTreeLightTransparent;
	private int mTreeLightTransparentDirection;
	/**
	 * Alpha of a smoke puff at scale zero; it falls linearly to 0 as the puff grows to full scale.
	 */
	protected final int mSmokeFlagOutStartAlpha;
	protected float mSmokeScale;
	protected Firework mFirework;
	private Paint mLightingPaint;
	private Paint mTransparentPaint;
	private Bitmap mRenderedBitmap;
	/**
	 * While mIsFadeInOut is true a black overlay is animated: direction false darkens toward alpha
	 * 255, direction true lightens back to 0.
	 */
	public boolean mIsFadeInOut;
	public boolean mIsFadeInDirection;
	public float mFadeInOutAlpha;
	/**
	 * Milliseconds spent in state 1; after 4000 the ball wobbles ten times faster, and after 7000
	 * the story moves to state 2.
	 */
	public long mPlayBalloonChildDt;

	public Scene(WallpaperSettings wallpaperSettings,
			Wallpaper.WallpaperEngine wallpaperEngine) {
		mCloudX = 0;
		mCloudY = 0;
		ToBeIsNight = false;
		ToBeIsSunset = false;
		mPlaneX = -2000;
		mPlaneY = -1;
		mPlaneFloatingAmpitue = 7;
		mPlaneFloatingThera = 0;
		mBallStringPaint = null;
		mBalloonFloatingPeakAmpitue = 280;
		mBalloonFloatingAmpitue = mBalloonFloatingPeakAmpitue;
		mBalloonFloatingThera = 0;
		mPendulumMass = 100; // mass
		mPendulumLength = 500; // length
		mPendulumTheta = 1.6979957F; // theta
		mPendulumOmega = 0; // omega
		mPendulumAlpha = 0; // alpha
		// 100 * 500 * 500 / 500 = 50000.
		mPendulumJ = mPendulumMass * mPendulumLength * mPendulumLength / 500; // M
		mBallFloatingPeakAmpitue = 5;
		mBallFloatingAmpitue = mBallFloatingPeakAmpitue;
		mBallFloatingThera = 0;
		mBallPendulumMass = 100; // mass
		mBallPendulumLength = 500; // length
		mBallPendulumTheta = 1.6979957F; // theta
		mBallPendulumOmega = 0; // omega
		mBallPendulumAlpha = 0; // alpha
		// Same value as mPendulumJ, because the ball pendulum uses identical mass and length.
		mBallPendulumJ = mBallPendulumMass * mBallPendulumLength
				* mBallPendulumLength / 500; // M

		// Far off-screen sentinels; state 0 replaces them before any of these actors is drawn.
		mSantaX = -9999;
		mDeerX = -9999;
		mDeerOffsets = new ArrayList<PointF>();
		mPusingElfX = -9999;
		mSleighX = 9999;
		mSleighFloatingAmpitueContant = 7;
		mSleighFloatingAmpitue = mSleighFloatingAmpitueContant;
		mSleighFloatingThera = 0;
		mTitleFadeInScale = 0;
		mTitleFadeInPaint = null;
		mTitleFadeInOutAlpha = 0;
		mTitleIsFadeInDirection = true;
		mSantaState = 0;
		mScreenWidth = -1;
		mScreenHeight = -1;
		mGoneGift = true;
		// Starting from construction time keeps the first dt small; draw also discards any dt
		// above 3000 ms.
		preTime = SystemClock.uptimeMillis();
		rand = new Random();
		mSnow = null;
		mTreeLightTransparent = 200;
		mTreeLightTransparentDirection = -1;
		mSmokeFlagOutStartAlpha = 200;
		mSmokeScale = 0.01F;
		// Constructed with 5 but not referenced in draw.
		mFirework = new Firework(5);
		mLightingPaint = null;
		mTransparentPaint = null;
		mRenderedBitmap = null;
		mIsFadeInOut = false;
		mFadeInOutAlpha = 0.0F;
		mIsFadeInDirection = true;
		mPlayBalloonChildDt = 0L;
		mOffsetX = 0F;
		mOffsetY = 0F;

		mWallpaperSettings = wallpaperSettings;
		mWallpaperEngine = wallpaperEngine;

		mTransparentPaint = new Paint();
		mTransparentPaint.setColor(Color.WHITE);

		mTitleFadeInPaint = new Paint();
		mTitleFadeInPaint.setColor(Color.WHITE);

		mLightingPaint = new Paint();
		mLightingPaint.setColor(Color.BLACK);

		// One offset for each deer, matching the loop bound of 3 in state 0. drawDeer reads one
		// entry per sprite in BitmapPool.Deers, so that list must hold at most three deer.
		mDeerOffsets.add(new PointF(0, 0));
		mDeerOffsets.add(new PointF(0, 0));
		mDeerOffsets.add(new PointF(0, 0));

		// Stroke paint for the ball's string; its width is set every frame from ratio.
		mBallStringPaint = new Paint();
		mBallStringPaint.setColor(Color.BLACK);
		mBallStringPaint.setAntiAlias(true);
		mBallStringPaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Pushes the plane far past its respawn threshold so the next frame places it on the right
	 * with a new height. It parks the sleigh off the right edge and sends the story back to state
	 * 0, which re-initialises every actor on the next frame.
	 */
	public void resetSantaState() {
		mPlaneX = -99999;
		mSleighX = 9999;
		mSantaState = 0;
	}

	/**
	 * Handles a surface size change and must be called before draw renders anything. The snow
	 * animation is created on the first call with the count from the settings and only resized on
	 * later calls. Synchronized with draw so a frame never sees half-updated dimensions.
	 */
	public synchronized void updateSize(int widthPixels, int heightPixels) {
		if (this.mRenderedBitmap != null) {
			this.mRenderedBitmap.recycle();
			this.mRenderedBitmap = null;
		}

		this.resetSantaState();

		if (this.mSnow == null) {
			this.mSnow = new SnowAnimation(widthPixels, heightPixels,
					getNoOfSnowElement());
		} else {
			this.mSnow.updateScreenSize(widthPixels, heightPixels);
		}

		this.mScreenWidth = widthPixels;
		this.mScreenHeight = heightPixels;
	}

	/**
	 * Scales fixed design coordinates by ratio; for example, portrait with ratio 0.5 places the
	 * child at (350, 749.5).
	 */
	private void setupChildPosition(boolean isPortrait, float ratio) {
		// Set up Child Position
		if (isPortrait) {
			mChildX = 700 * ratio;
			mChildY = 1499 * ratio;
		} else {
			mChildX = 1539 * ratio;
			mChildY = 916 * ratio;
		}
	}

	/**
	 * Advances the Santa story by one frame and draws the child, the ball, Santa, the elf, the
	 * deer, the gift, the sleigh and the title as needed. States 0 and 5 have no break, so their
	 * set-up runs in the same call as the first frame of states 1 and 6. Each step waits on a
	 * boolean from a helper before incrementing mSantaState. Disabled or missing sprites make the
	 * helpers report "finished" or make the branches jump ahead, so the loop never stalls.
	 */
	private void drawSantaState(boolean isPortrait, BitmapPool bitmapPool,
			Canvas canvas, long dt, float ratio) {
		switch (mSantaState) {
		// Reset the animation
		case 0:
			// Resets the title fade, then starts the pushing elf about 255*ratio pixels (116*2.2)
			// beyond the right edge; Santa later starts at the same x.
			mTitleIsFadeInDirection = true;
			mTitleFadeInScale = 0;
			mTitleFadeInOutAlpha = 0;

			// reset santa position
			mPusingElfX = mScreenWidth + 116 * ratio * 2.2F;

			// Sleign
			if (mWallpaperSettings.EnableSleigh && bitmapPool.Sleigh != null) {
				// Set Y position
				if (isPortrait) {
					// Random sleigh height: in portrait with a 1920 px screen this is 400*ratio
					// plus 0 to 684. The negative start x, up to twice the sprite width, delays
					// its entry from the left.
					bitmapPool.Sleigh.mPosY = (int) (400 * ratio + rand
							.nextInt((int) (mScreenHeight / 2.8F)));
				} else {
					bitmapPool.Sleigh.mPosY = (int) (80 * ratio + rand
							.nextInt((int) (mScreenHeight / 3.0F)));
				}

				mSleighX = -rand.nextInt(bitmapPool.Sleigh.getWidth() * 2);
			}

			// santa
			if (mWallpaperSettings.EnableSanta
					&& bitmapPool.Santa_gift != null) {

				mSantaX = mPusingElfX;
				bitmapPool.Santa_gift.setDirection(true);
			}

			// deers
			if (mWallpaperSettings.EnableDeers
					&& bitmapPool.Deers.get(0) != null) {
				// nextInt below needs width/2 to be positive, so the first deer sprite must be at
				// least 2 pixels wide.
				int width = bitmapPool.Deers.get(0).getWidth();

				float MAX_Y_DELTA = 170 * ratio;

				mDeerX = mScreenWidth + width;

				// The first deer stays at offset (0, 0); each following deer trails the previous
				// one by a random gap from width/2 up to width-1. With width 200 each gap is 100
				// to 199, so the third deer is under two widths behind the first.
				for (int i = 1, n = 3; i < n; i++) {
					PointF prev = mDeerOffsets.get(i - 1);
					PointF curr = mDeerOffsets.get(i);

					curr.x = prev.x + rand.nextInt(width / 2) + width / 2;

					// Vertical stagger: the second deer sits 17*ratio lower and the third about
					// 11.3*ratio higher.
					if (i == 1) {
						curr.y = MAX_Y_DELTA / 10;
					} else {
						curr.y = -MAX_Y_DELTA / 15;
					}
				}
			}
			this.mPlayBalloonChildDt = 0;
			this.mBallDX = 0;
			this.mBallDY = 0;
			mSantaState++;
		case 1:
			// Child playing balloon

			if (mWallpaperSettings.EnableChild
					&& mWallpaperSettings.EnableChildPlayBalloon
					&& bitmapPool.ChildPlayBalloon != null
					&& bitmapPool.BallImage.Bitmap != null) {
				// Set up Child Position
				this.setupChildPosition(isPortrait, ratio);

				float ballBaseX = mChildX - 23 * ratio;
				float ballBaseY = mChildY - 120 * ratio;

				// Converts dt to seconds and caps it at 0.05 s, so a long frame cannot make the
				// pendulum integration jump.
				float dt_f = (float) dt / 1000;

				if (dt_f > 0.05F) {
					dt_f = 0.05F;
				}

				// Velocity Verlet step: the angle moves with the old omega and alpha, the new
				// alpha comes from the new angle, and omega uses the mean of the old and new
				// alpha. The old alpha must still be stored when omega is updated, which is why it
				// is overwritten last.
				mBallPendulumTheta = (float) (mBallPendulumTheta + (mBallPendulumOmega
						* dt_f + 0.5 * mBallPendulumAlpha * dt_f * dt_f)); // theta
				float F = (float) (this.mBallPendulumMass
						* 9.81
						* (Math.cos(mBallPendulumTheta)) * mBallPendulumLength); // F
				float alpha = F / mBallPendulumJ; // alpha
				mBallPendulumOmega = (float) (mBallPendulumOmega + 0.5
						* (mBallPendulumAlpha + alpha) * dt_f); // omega
				mBallPendulumAlpha = alpha; // alpha
				// The ball wobbles on a line that moves 2.5 times as far horizontally as
				// vertically.
				float ballY = (float) (ballBaseY + mBallFloatingAmpitue
						* ratio
						* Math.sin(mBallFloatingThera));
				float ballX = (float) (ballBaseX + mBallFloatingAmpitue
						* 2.5F * ratio * Math.sin(mBallFloatingThera));
				// The bitmap's bottom-centre is moved to the origin, so the rotation pivots the
				// ball around the end of its string before it is placed at (ballX, ballY).
				Matrix ballMatrix = new Matrix();
				ballMatrix.postTranslate(
						-bitmapPool.BallImage.Bitmap.getWidth() / 2,
						-bitmapPool.BallImage.Bitmap.getHeight());
				ballMatrix.postRotate((float) (mBallPendulumTheta
						* 180.0F / Math.PI) - 90);
				ballMatrix.postScale(1F, 1F);
				ballMatrix.postTranslate(ballX,
						ballY);

				// The phase advances 0.004 rad per ms (a cycle of about 1.6 s) and ten times as
				// fast after 4 s of play.
				if (mPlayBalloonChildDt > 4000L) {
					mBallFloatingThera = mBallFloatingThera + 0.04F
							* dt;
				} else {
					mBallFloatingThera = mBallFloatingThera + 0.004F
							* dt;
				}
				// Wrapping subtracts the nearest multiple of 2π; rounding up can overshoot below
				// zero, so negative results are clamped to 0. Each wrap also picks a new random
				// amplitude.
				if (mBallFloatingThera > 2 * Math.PI) {
					mBallFloatingThera = (float) (mBallFloatingThera - Math
							.round(mBallFloatingThera / (2 * Math.PI))
							* (2 * Math.PI));
					if (mBallFloatingThera < 0)
						mBallFloatingThera = 0;
					mBallFloatingAmpitue = rand
							.nextInt((int) mBallFloatingPeakAmpitue);
				}
				// Draws the string from just above the child's hand position to the current ball
				// position, before the ball so the ball covers the string's end.
				this.mBallStringPaint.setStrokeWidth(2.5F * ratio);
				canvas.drawLine(ballBaseX, mChildY
						- 61 * ratio, ballX,
						ballY, this.mBallStringPaint);

				canvas.drawBitmap(bitmapPool.BallImage.Bitmap,
						ballMatrix, null);

				bitmapPool.ChildPlayBalloon.mPosX = (int) mChildX;
				bitmapPool.ChildPlayBalloon.mPosY = (int) mChildY;
				bitmapPool.ChildPlayBalloon.draw(canvas, dt, null);
				this.mPlayBalloonChildDt += dt;
				if (this.mPlayBalloonChildDt > 7000L) {
					mSantaState++;
				}

			} else {
				// Draw child
				if (mWallpaperSettings.EnableChild
						&& bitmapPool.Childhappy != null) {
					bitmapPool.ChildUnhappy.mPosX = (int) mChildX;
					bitmapPool.ChildUnhappy.mPosY = (int) mChildY;
					bitmapPool.ChildUnhappy.draw(canvas, dt, null);
				}
				// Without the balloon scene the story skips the throw and goes straight to Santa's
				// arrival.
				mSantaState = 3;
			}

			break;
		case 2:

			// Child
			if (mWallpaperSettings.EnableChild
					&& mWallpaperSettings.EnableChildPlayBalloon
					&& bitmapPool.ChildPlayBalloon != null
					&& bitmapPool.BallImage.Bitmap != null) {
				// Set up Child Position
				this.setupChildPosition(isPortrait, ratio);

				float ballBaseX = mChildX - 23 * ratio;
				float ballBaseY = mChildY - 120 * ratio;

				// In this state the ball no longer wobbles; it keeps its last pendulum tilt and
				// drifts up and to the right by mBallDX and mBallDY.
				float ballY = ballBaseY
						- this.mBallDY;
				float ballX = ballBaseX
						+ this.mBallDX;

				Matrix ballMatrix = new Matrix();
				ballMatrix.postTranslate(
						-bitmapPool.BallImage.Bitmap.getWidth() / 2,
						-bitmapPool.BallImage.Bitmap.getHeight());
				ballMatrix.postRotate((float) (mBallPendulumTheta
						* 180.0F / Math.PI) - 90);
				ballMatrix.postScale(1F, 1F);
				ballMatrix.postTranslate(ballX,
						ballY);

				canvas.drawBitmap(bitmapPool.BallImage.Bitmap,
						ballMatrix, null);

				bitmapPool.ChildPlayBalloon.mPosX = (int) mChildX;
				bitmapPool.ChildPlayBalloon.mPosY = (int) mChildY;
				bitmapPool.ChildPlayBalloon.draw(canvas, dt, null);

				// The story advances only once the ball's x lies a full bitmap width beyond the
				// right edge.
				if (ballX > mScreenWidth
						+ bitmapPool.BallImage.Bitmap.getWidth()) {
					mSantaState++;
				}

				// 500 px/s to the right and 300 px/s upward, scaled by ratio; for example dt = 20
				// ms at ratio 1 adds 10 and 6.
				this.mBallDX = (long) (this.mBallDX + 500.0F * dt / 1000 * ratio);
				this.mBallDY = (long) (this.mBallDY + 300.0F * dt / 1000 * ratio);
			} else {
				mSantaState = 3;
			}
			break;
		case 3:
			// Set up child Position
			this.setupChildPosition(isPortrait, ratio);

			if (mWallpaperSettings.EnableChild
					&& bitmapPool.ChildUnhappy != null) {
				bitmapPool.ChildUnhappy.mPosX = (int) mChildX;
				bitmapPool.ChildUnhappy.mPosY = (int) mChildY;
				bitmapPool.ChildUnhappy.draw(canvas, dt, null);

				// The elf and the deer move in parallel with Santa; their "gone" flags are only
				// needed to decide the skip below.
				boolean isPushingElfGoOuted = drawPushingElf(isPortrait,
						bitmapPool, canvas, dt, ratio);

				boolean isDeerGoOuted = drawDeer(isPortrait, bitmapPool,
						canvas, dt, ratio);

				// Santa stops walking left once his x passes a quarter of the child's width right
				// of the child's anchor.
				float santaTargetLowestBoundX = mChildX
						+ bitmapPool.ChildUnhappy.getWidth() / 4F;

				if (this.drawSanta(isPortrait, bitmapPool, canvas, dt, ratio,
						santaTargetLowestBoundX)) {
					mSantaState++;

					// reset santa gift
					if (mWallpaperSettings.EnableSanta
							&& bitmapPool.Santa_gift != null) {
						bitmapPool.Santa_gift.reset();
						bitmapPool.Santa_gift.setDirection(true);

						// If Santa has already overshot by more than a child width (for example
						// after a large dt) and the elf and deer are gone, the gift is skipped:
						// mGoneGift becomes false and the child stays unhappy through states 7 to
						// 9.
						if ((mSantaX < santaTargetLowestBoundX
								- bitmapPool.ChildUnhappy.getWidth())
								&& isDeerGoOuted && isPushingElfGoOuted) {
							mGoneGift = false;
							mSantaState = 7;
						}
					}
				}
			} else {
				// With the child hidden there is no gift scene, and mGoneGift keeps its previous
				// value.
				mSantaState = 7;
			}
			break;
		case 4:
			if (mWallpaperSettings.EnableChild
					&& bitmapPool.ChildUnhappy != null) {
				bitmapPool.ChildUnhappy.mPosX = (int) mChildX;
				bitmapPool.ChildUnhappy.mPosY = (int) mChildY;
				bitmapPool.ChildUnhappy.draw(canvas, dt, null);
			}

			this.drawPushingElf(isPortrait, bitmapPool, canvas, dt, ratio);

			this.drawDeer(isPortrait, bitmapPool, canvas, dt, ratio);

			// Draw Gift
			if (mWallpaperSettings.EnableSanta
					&& bitmapPool.Santa_gift != null) {
				bitmapPool.Santa_gift.play();
				// The gift animation is drawn 30*ratio left of Santa's last x, at the Santa
				// sprite's height; it takes over from the Santa sprite, which is not drawn in
				// states 4 to 6.
				bitmapPool.Santa_gift.mPosX = (int) (mSantaX - 30 * ratio);
				bitmapPool.Santa_gift.mPosY = bitmapPool.Santa.mPosY;
				// A true return from the gift's draw marks the end of the first playback.
				if (bitmapPool.Santa_gift.draw(canvas, dt, null)) {
					mGoneGift = true;
					mSantaState++;
				}
			} else {
				mSantaState++;
			}
			break;
		case 5:
			// Change direction
			if (mWallpaperSettings.EnableSanta
					&& bitmapPool.Santa_gift != null) {
				// Reverses the gift animation, so state 6 plays it backwards before Santa leaves.
				bitmapPool.Santa_gift.setDirection(false);
			}
			mSantaState++;
		case 6:

			if (mWallpaperSettings.EnableChild
					&& bitmapPool.Childhappy != null) {
				bitmapPool.ChildUnhappy.mPosX = (int) mChildX;
				bitmapPool.ChildUnhappy.mPosY = (int) mChildY;
				bitmapPool.ChildUnhappy.draw(canvas, dt, null);
			}

			this.drawPushingElf(isPortrait, bitmapPool, canvas, dt, ratio);

			this.drawDeer(isPortrait, bitmapPool, canvas, dt, ratio);

			// Draw Gift
			if (mWallpaperSettings.EnableSanta
					&& bitmapPool.Santa_gift != null) {
				bitmapPool.Santa_gift.play();
				if (bitmapPool.Santa_gift.draw(canvas, dt, null)) {
					mGoneGift = true;
					// Restores the forward direction so the next cycle starts correctly.
					bitmapPool.Santa_gift.setDirection(true);
					mSantaState++;
				}
			} else {
				mSantaState++;
			}
			break;
		case 7:

			if (mWallpaperSettings.EnableChild
					&& bitmapPool.Childhappy != null) {
				// The happy child appears only if a gift was handed over and Santa is enabled and
				// loaded.
				if (mGoneGift && mWallpaperSettings.EnableSanta
						&& bitmapPool.Santa != null) {
					bitmapPool.Childhappy.mPosX = (int) mChildX;
					bitmapPool.Childhappy.mPosY = (int) mChildY;
					bitmapPool.Childhappy.draw(canvas, dt, null);
				} else {
					bitmapPool.ChildUnhappy.mPosX = (int) mChildX;
					bitmapPool.ChildUnhappy.mPosY = (int) mChildY;
					bitmapPool.ChildUnhappy.draw(canvas, dt, null);
				}
			}

			boolean isPushingElfGoOuted = this.drawPushingElf(isPortrait,
					bitmapPool, canvas, dt, ratio);

			boolean isDeerGoOuted = this.drawDeer(isPortrait, bitmapPool,
					canvas, dt, ratio);

			// Draw santa
			if (mWallpaperSettings.EnableSanta
					&& bitmapPool.Santa_gift != null) {
				// Santa now walks until he is a full sprite width past the left edge. The story
				// advances only when the elf and the deer have also left, and mSantaX is then
				// parked past the right edge.
				if (this.drawSanta(isPortrait, bitmapPool, canvas, dt, ratio,
						-bitmapPool.Santa.getWidth())) {
					if (isPushingElfGoOuted && isDeerGoOuted) {
						if (mWallpaperSettings.EnableSanta
								&& bitmapPool.Santa != null) {
							mSantaX = mScreenWidth + bitmapPool.Santa.getWidth();
						}
						mSantaState++;
					}
				}
			} else {
				if (isPushingElfGoOuted && isDeerGoOuted) {
					mSantaState++;
				}
			}
			break;
		case 8:
			if (mWallpaperSettings.EnableChild
					&& bitmapPool.Childhappy != null) {
				if (mGoneGift && mWallpaperSettings.EnableSanta
						&& bitmapPool.Santa != null) {
					bitmapPool.Childhappy.mPosX = (int) mChildX;
					bitmapPool.Childhappy.mPosY = (int) mChildY;
					bitmapPool.Childhappy.draw(canvas, dt, null);
				} else {
					bitmapPool.ChildUnhappy.mPosX = (int) mChildX;
					bitmapPool.ChildUnhappy.mPosY = (int) mChildY;
					bitmapPool.ChildUnhappy.draw(canvas, dt, null);
				}
			}

			// The sleigh crosses the sky once; drawSleigh returns true when it has passed the
			// right edge or is disabled.
			boolean isAnimationFinish = this.drawSleigh(isPortrait, bitmapPool,
					canvas, dt, ratio);

			if (isAnimationFinish) {
				mSantaState++;
			}
			break;
		case 9:
			if (mWallpaperSettings.EnableChild
					&& bitmapPool.Childhappy != null) {
				if (mGoneGift && mWallpaperSettings.EnableSanta
						&& bitmapPool.Santa != null) {
					bitmapPool.Childhappy.mPosX = (int) mChildX;
					bitmapPool.Childhappy.mPosY = (int) mChildY;
					bitmapPool.Childhappy.draw(canvas, dt, null);
				} else {
					bitmapPool.ChildUnhappy.mPosX = (int) mChildX;
					bitmapPool.ChildUnhappy.mPosY = (int) mChildY;
					bitmapPool.ChildUnhappy.draw(canvas, dt, null);
				}
			}

			// TitleImage
			if (mWallpaperSettings.IsEnableTitle
					&& bitmapPool.TitleImage.Bitmap != null) {

				// Fade and zoom the title
				if (!mTitleIsFadeInDirection) {
					// The title alpha changes by 0.06*255/120 = 0.1275 per ms, so about 2 s for
					// each 255. On the way in it must exceed 5*255, which takes about 10 s, while
					// the paint stays clamped at 255; the fade out then takes about 2 s.
					mTitleFadeInOutAlpha -= 0.06F * 255 / 120 * dt;
					if (mTitleFadeInOutAlpha < 0) {
						mTitleFadeInOutAlpha = 0;
						mTitleIsFadeInDirection = true;
						mTitleFadeInScale = 0.5F;
						mSantaState++;
					}
				} else {
					mTitleFadeInOutAlpha += 0.06F * 255 / 120 * dt;
					if (mTitleFadeInOutAlpha > 5 * 255) {
						mTitleFadeInOutAlpha = 255;
						mTitleIsFadeInDirection = false;
					}

					// The zoom grows 0.00025 per ms and reaches full size after 4 s.
					mTitleFadeInScale += 0.06F * 25 / 6000 * dt;
					if (mTitleFadeInScale > 1.0F)
						mTitleFadeInScale = 1.0F;
				}

				if (mTitleFadeInOutAlpha < 0) {
					mTitleFadeInPaint.setAlpha(0);
				} else {
					if (mTitleFadeInOutAlpha > 255) {
						mTitleFadeInPaint.setAlpha(255);
					} else
						mTitleFadeInPaint.setAlpha((int) mTitleFadeInOutAlpha);
				}

				// title
				Matrix matrix = new Matrix();
				// The title is centred horizontally and its centre sits at 40% of the screen
				// height.
				float x = mScreenWidth / 2.0F;
				float y = mScreenHeight / 2.5F;
				matrix.postTranslate(
						-bitmapPool.TitleImage.Bitmap.getWidth() / 2.0F,
						-bitmapPool.TitleImage.Bitmap.getHeight() / 2.0F);
				matrix.postScale(mTitleFadeInScale, mTitleFadeInScale);
				matrix.postTranslate(x, y);
				canvas.drawBitmap(bitmapPool.TitleImage.Bitmap, matrix,
						this.mTitleFadeInPaint);
			} else {
				mSantaState++;
			}
			break;
		default:
			// Final frame of a cycle: parks the sleigh at its left edge, draws the child once more
			// and restarts the story.
			if ((mWallpaperSettings.EnableSleigh)
					&& bitmapPool.Sleigh != null) {
				mSleighX = -bitmapPool.Sleigh.getWidth();
			}
			if (mWallpaperSettings.EnableChild && bitmapPool.Childhappy != null) {
				if (mGoneGift && mWallpaperSettings.EnableSanta
						&& bitmapPool.Santa != null) {
					bitmapPool.Childhappy.mPosX = (int) mChildX;
					bitmapPool.Childhappy.mPosY = (int) mChildY;
					bitmapPool.Childhappy.draw(canvas, dt, null);
				} else {
					bitmapPool.ChildUnhappy.mPosX = (int) mChildX;
					bitmapPool.ChildUnhappy.mPosY = (int) mChildY;
					bitmapPool.ChildUnhappy.draw(canvas, dt, null);
				}
			}
			mSantaState = 0;
			break;
		}
	}

	/**
	 * Moves the sleigh right and adds a sinusoidal step to its y each frame, so the height drifts
	 * up and down around its start. Speed is 1080*ratio pixels per 5 s; the phase advances 0.00133
	 * rad per ms, a cycle of about 4.7 s. Returns true when the sleigh is past the right edge,
	 * picking a new random height for the next pass, or when the sleigh is disabled.
	 */
	private boolean drawSleigh(boolean isPortrait, BitmapPool bitmapPool,
			Canvas canvas, long dt, float ratio) {
		boolean isFinish = false;
		if ((mWallpaperSettings.EnableSleigh) && bitmapPool.Sleigh != null) {
			bitmapPool.Sleigh.mPosY += (float) (mSleighFloatingAmpitue * ratio * Math
					.sin(mSleighFloatingThera));

			mSleighFloatingThera += 0.0013333333F * dt;
			if (mSleighFloatingThera > 2 * Math.PI) {
				mSleighFloatingThera = (float) (mSleighFloatingThera - 2
						* Math.PI);
				mSleighFloatingAmpitue = rand
						.nextInt(mSleighFloatingAmpitueContant - 3) + 3;
			}

			mSleighX += 1080.0F * ratio / 5000.0F * dt;

			if (mSleighX > mScreenWidth + bitmapPool.Sleigh.getWidth()) {
				isFinish = true;
				if (isPortrait) {
					bitmapPool.Sleigh.mPosY = (int) (400 * ratio + rand
							.nextInt((int) (mScreenHeight / 2.8F)));
				} else {
					bitmapPool.Sleigh.mPosY = (int) (80 * ratio + rand
							.nextInt((int) (mScreenHeight / 3.0F)));
				}
			}

			bitmapPool.Sleigh.mPosX = (int) mSleighX;
			bitmapPool.Sleigh.draw(canvas, dt, null);
		} else {
			isFinish = true;
		}
		return isFinish;
	}

	/**
	 * Moves Santa left at 1080*ratio pixels per 22 s and returns true once his x is below
	 * lowestBoundX; he is still drawn on that frame, and a disabled Santa reports finished at
	 * once. Both orientation switches only have a default branch, so BackgroundIndex does not
	 * change the height.
	 */
	private boolean drawSanta(boolean isPortrait, BitmapPool bitmapPool,
			Canvas canvas, long dt, float ratio, float lowestBoundX) {
		boolean isFinish = false;
		// santa run
		if (mWallpaperSettings.EnableSanta && bitmapPool.Santa != null) {
			if (isPortrait) {
				switch (mWallpaperSettings.BackgroundIndex) {
				default:
					bitmapPool.Santa.mPosY = (int) (1536 * ratio); // Normal
				}
			} else {
				switch (mWallpaperSettings.BackgroundIndex) {
				default:
					bitmapPool.Santa.mPosY = (int) (960 * ratio); // Normal
				}
			}
			mSantaX -= 1080.0F * ratio / 22000.0F * dt;

			if (mSantaX < lowestBoundX) {
				isFinish = true;
			}
			bitmapPool.Santa.mPosX = (int) mSantaX;
			bitmapPool.Santa.draw(canvas, dt, null);
		} else {
			isFinish = true;
		}
		return isFinish;
	}

	/**
	 * Moves the pushing elf left at 1080*ratio pixels per 12 s and reports finished once it is a
	 * full sprite width past the left edge, or at once if disabled.
	 */
	private boolean drawPushingElf(boolean isPortrait, BitmapPool bitmapPool,
			Canvas canvas, long dt, float ratio) {
		boolean isFinish = false;
		if (mWallpaperSettings.EnablePushingElf
				&& bitmapPool.PushingElf != null) {
			if (isPortrait) {
				switch (mWallpaperSettings.BackgroundIndex) {
				default:
					bitmapPool.PushingElf.mPosY = (int) (1536 * ratio); // Normal
				}
			} else {
				switch (mWallpaperSettings.BackgroundIndex) {
				default:
					bitmapPool.PushingElf.mPosY = (int) (960 * ratio); // Normal
				}
			}

			mPusingElfX -= 1080.0F * ratio / 12000.0F * dt;
			if (mPusingElfX < -bitmapPool.PushingElf.getWidth()) {
				isFinish = true;
			}

			bitmapPool.PushingElf.mPosX = (int) mPusingElfX;
			bitmapPool.PushingElf.draw(canvas, dt, null);
		} else {
			isFinish = true;
		}
		return isFinish;
	}

	/**
	 * Moves the deer group left at 1080*ratio pixels per 5 s. Each deer's x is mDeerX plus its
	 * offset, and its y is its offset plus a fixed baseline.
	 */
	private boolean drawDeer(boolean isPortrait, BitmapPool bitmapPool,
			Canvas canvas, long dt, float ratio) {
		boolean isFinish = false;
		// deers
		if (mWallpaperSettings.EnableDeers && bitmapPool.Deers.get(0) != null) {
			if (isPortrait) {
				int index = 0;
				switch (mWallpaperSettings.BackgroundIndex) {
				default:
					for (AnimatedSprite deer : bitmapPool.Deers) {
						deer.mPosY = (int) (mDeerOffsets.get(index++).y)
								+ (int) (1576 * ratio); // Normal
					}
				}
			} else {
				int index = 0;
				switch (mWallpaperSettings.BackgroundIndex) {
				default:
					for (AnimatedSprite deer : bitmapPool.Deers) {
						deer.mPosY = (int) (mDeerOffsets.get(index++).y)
								+ (int) (1000 * ratio); // Normal
					}
				}
			}

			this.mDeerX -= 1080.0F * ratio / 5000.0F * dt;

			// The trailing offsets add up to less than two widths, so at three widths past the
			// left edge every deer is fully off screen.
			if (mDeerX < -bitmapPool.Deers.get(0).getWidth() * 3) {
				isFinish = true;
			}

			int index = 0;
			for (AnimatedSprite deer : bitmapPool.Deers) {
				float x = mDeerX + mDeerOffsets.get(index++).x;
				deer.mPosX = (int) x;
				deer.draw(canvas, dt, null);
			}
		} else {
			isFinish = true;
		}
		return isFinish;
	}

	/**
	 * Draws the same light bitmap at fixed design positions: two copies in portrait, three in
	 * landscape.
	 */
	private void drawCityLight(boolean isPortrait, BitmapPool bitmapPool,
			Canvas canvas, float ratio) {
		if (mWallpaperSettings.EnableCityLight
				&& bitmapPool.CityLightImage != null) {
			// City light
			if (isPortrait) {
				switch (mWallpaperSettings.BackgroundIndex) {
				default: // Normal
					canvas.drawBitmap(bitmapPool.CityLightImage.Bitmap,
							334 * ratio, 1160 * ratio, null);
					canvas.drawBitmap(bitmapPool.CityLightImage.Bitmap,
							965 * ratio, 1160 * ratio, null);
				}
			} else {
				switch (mWallpaperSettings.BackgroundIndex) {
				default: // Normal
					canvas.drawBitmap(bitmapPool.CityLightImage.Bitmap,
							601 * ratio, 540 * ratio, null);
					canvas.drawBitmap(bitmapPool.CityLightImage.Bitmap,
							1178 * ratio, 540 * ratio, null);
					canvas.drawBitmap(bitmapPool.CityLightImage.Bitmap,
							1817 * ratio, 540 * ratio, null);
				}
			}
		}
	}

	/**
	 * Swings the balloon with the same pendulum model as the ball and bobs it vertically around
	 * BalloonTopLevel.
	 */
	private void drawBalloon(boolean isPortrait, BitmapPool bitmapPool,
			Canvas canvas, float ratio, float dt) {
		if (mWallpaperSettings.EnableBalloon
				&& bitmapPool.BalloonImage != null
				&& bitmapPool.BalloonImage.Bitmap != null) {
			
			// Simulated time runs at one fifth of real time here; the 0.05 cap takes effect only
			// for frames of 250 ms or more.
			float dt_f = dt / 5000;

			if (dt_f > 0.05F) {
				dt_f = 0.05F;
			}

			mPendulumTheta = (float) (mPendulumTheta + (mPendulumOmega * dt_f + 0.5 * mPendulumAlpha * dt_f * dt_f)); // theta
			float F = (float) (this.mPendulumMass * 9.81
					* (Math.cos(mPendulumTheta)) * mPendulumLength); // F
			float alpha = F / mPendulumJ; // alpha
			mPendulumOmega = (float) (mPendulumOmega + 0.5
					* (mPendulumAlpha + alpha) * dt_f); // omega
			mPendulumAlpha = alpha; // alpha

			float balloonTopY = mWallpaperSettings.BalloonTopLevel * ratio;
			float balloonX = 0;
			if (isPortrait) {
				balloonX = 330 * ratio;
			} else {
				balloonX = 470 * ratio;
			}

			float balloonY = (float) (balloonTopY + mBalloonFloatingAmpitue
					* ratio * Math.sin(mBalloonFloatingThera));

			// The canvas is shifted by mOffsetX, so subtracting it keeps a left or right balloon
			// fixed relative to the screen, not to the wider background; other values leave it in
			// background coordinates.
			switch (mWallpaperSettings.BalloonXPos) {
			case 2: // Left
				balloonX = bitmapPool.BalloonImage.Bitmap.getWidth() / 2
						- mOffsetX;
				break;
			case 3: // Right
				balloonX -= mOffsetX;
				break;
			}

			// Only a horizontal half-width shift is applied, so the balloon rotates around its
			// top-centre, like an object hanging from a point.
			Matrix balloonMatrix = new Matrix();
			balloonMatrix.postTranslate(
					-bitmapPool.BalloonImage.Bitmap.getWidth() / 2.0f, 0);
			balloonMatrix.postRotate((float) (mPendulumTheta * 180.0F
					/ Math.PI) - 90);
			balloonMatrix.postScale(1.0F, 1.0F);
			balloonMatrix.postTranslate(balloonX,
					balloonY);

			canvas.drawBitmap(bitmapPool.BalloonImage.Bitmap,
					balloonMatrix, null);

			// The bob phase advances 0.0004 rad per ms, a cycle of about 15.7 s, and each wrap
			// picks a new amplitude from 0 to 279.
			mBalloonFloatingThera += 0.0004F * dt;
			if (mBalloonFloatingThera > 2 * Math.PI) {
				mBalloonFloatingThera = (float) (mBalloonFloatingThera - Math
						.round(mBalloonFloatingThera / (2 * Math.PI))
						* (2 * Math.PI));
				if (mBalloonFloatingThera < 0)
					mBalloonFloatingThera = 0;
				mBalloonFloatingAmpitue = rand
						.nextInt((int) mBalloonFloatingPeakAmpitue);
			}
		}
	}

	private void drawCloud(boolean isPortrait, BitmapPool bitmapPool,
			Canvas canvas, float ratio, float dt, int desiredAlpha) {

		if (mWallpaperSettings.EnableCloud
				&& bitmapPool.CloudImage != null
				&& bitmapPool.CloudImage.Bitmap != null) {
			// Milliseconds for the cloud to travel 1080 design pixels: CloudSpeed 1 gives 9000 and
			// 3 gives 15000, so higher settings move it more slowly.
			float to = 9000.0F + (mWallpaperSettings.CloudSpeed - 1) * 3000.0F;

			mCloudX += 1080.0F * bitmapPool.Ratio / to * dt;

			// After leaving on the right, the cloud restarts 1.2 widths left of the origin at a
			// random y between minus half and plus half its height.
			if (mCloudX > mScreenWidth) {
				mCloudX = -bitmapPool.CloudImage.Bitmap.getWidth() * 1.2F;
				mCloudY = rand.nextInt(bitmapPool.CloudImage.Bitmap.getHeight());
				mCloudY -= bitmapPool.CloudImage.Bitmap.getHeight() / 2;
			}

			// Only a translucent request uses the paint; at 255 the cloud is drawn without one,
			// fully opaque.
			if (desiredAlpha < 255) {
				this.mTransparentPaint.setAlpha(desiredAlpha);
				if (isPortrait) {
					canvas.drawBitmap(bitmapPool.CloudImage.Bitmap, mCloudX,
							mCloudY, this.mTransparentPaint);
				} else {
					// Landscape raises the cloud by another half of its height.
					canvas.drawBitmap(bitmapPool.CloudImage.Bitmap, mCloudX,
							mCloudY - bitmapPool.CloudImage.Bitmap.getHeight()
									/ 2, this.mTransparentPaint);
				}
			} else {
				this.mTransparentPaint.setAlpha(desiredAlpha);
				if (isPortrait) {
					canvas.drawBitmap(bitmapPool.CloudImage.Bitmap, mCloudX,
							mCloudY, null);
				} else {
					canvas.drawBitmap(bitmapPool.CloudImage.Bitmap, mCloudX,
							mCloudY - bitmapPool.CloudImage.Bitmap.getHeight()
									/ 2, null);
				}
			}
		}
	}

	public void drawCityLightFront(boolean isPortrait, BitmapPool bitmapPool,
			Canvas canvas, float ratio) {
	}

	/**
	 * Day means the current hour h satisfies DayStartTime <= h < DayEndTime, using the device's
	 * local calendar.
	 */
	public boolean IsDay() {
		Calendar currentCalendar = Calendar.getInstance();
		int hr = currentCalendar.get(Calendar.HOUR_OF_DAY);

		if (hr >= mWallpaperSettings.DayStartTime
				&& hr < mWallpaperSettings.DayEndTime) {
			return true;
		}
		return false;
	}

	/**
	 * Sunset is the single hour starting at DayEndTime; for example DayEndTime 18 covers 18:00 to
	 * 18:59. Without EnableSunset it is never reported.
	 */
	public boolean IsSunset() {
		if (mWallpaperSettings.EnableSunset) {
			Calendar currentCalendar = Calendar.getInstance();
			int hr = currentCalendar.get(Calendar.HOUR_OF_DAY);

			if (hr >= mWallpaperSettings.DayEndTime
					&& hr < mWallpaperSettings.DayEndTime + 1) {
				return true;
			}
		}
		return false;
	}

	private void drawMoon(Canvas canvas, BitmapPool bitmapPool, float ratio,
			boolean isPortrait) {
		// The moon is drawn only at night; the caller also skips it during sunset.
		if (mWallpaperSettings.EnableMoon && mWallpaperSettings.IsNight
				&& bitmapPool.Moon.Bitmap != null) {
			int hr = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			int min = Calendar.getInstance().get(Calendar.MINUTE);

			float dayStart = mWallpaperSettings.DayStartTime;
			float dayEnd = mWallpaperSettings.DayEndTime;
			// Clock time as fractional hours; adding 24 in the small hours keeps the whole night
			// as one increasing range.
			float t = hr + min / 60.0F;
			// Hours after midnight belong to the previous night
			if (t < dayStart)
				t += 24;

			float arcDegrees = 90;

			// Angle of the moon along its arc during the night
			float angle = (t - dayEnd) * (arcDegrees / (24 + dayStart - dayEnd));
			angle = (float) ((180 + angle + 20) * Math.PI / 180.0);

			Matrix matrix = new Matrix();
			matrix.postTranslate(-bitmapPool.Moon.Bitmap.getWidth() / 2,
					-bitmapPool.Moon.Bitmap.getHeight() / 2);
			matrix.postRotate(0);
			matrix.postScale(mWallpaperSettings.MoonSizeRatio,
					mWallpaperSettings.MoonSizeRatio);
			// MoonTypes 1 to 3 pin the moon at fixed positions; any other value moves it along the
			// arc.
			if (mWallpaperSettings.MoonTypes == 1) {
				matrix.postTranslate(814 * ratio, 266 * ratio);
			} else if (mWallpaperSettings.MoonTypes == 2) {
				matrix.postTranslate(865 * ratio, 394 * ratio);
			} else if (mWallpaperSettings.MoonTypes == 3) {
				matrix.postTranslate(283 * ratio, 835 * ratio);
			} else {
				// The arc is an ellipse centred on the bottom-right design corner. At 222.5
				// degrees in portrait the moon sits near (1080 - 811, 1920 - 1118) * ratio.
				if (isPortrait) {
					matrix.postTranslate(
							(float) (1100 * ratio * Math.cos(angle) + 1080 * ratio),
							(float) (1655 * ratio * Math.sin(angle) + 1920 * ratio));
				} else {
					matrix.postTranslate(
							(float) (1100 * ratio * Math.cos(angle) + 1920 * ratio),
							(float) (1655 * ratio * Math.sin(angle) + 1080 * ratio));
				}
			}
			canvas.drawBitmap(bitmapPool.Moon.Bitmap, matrix, null);
		}
	}

	/**
	 * Renders one complete frame in back-to-front order: sky, moon, background, house, smoke, the
	 * day or night layers, plane, snow, then the fade overlay. It also decides when to start a
	 * day/night transition. Synchronized with updateSize.
	 */
	public synchronized void draw(Canvas canvas) {
		boolean isPortrait = mScreenHeight > mScreenWidth;

		// Check if screen size has been updated before drawing anything
		if(this.mScreenWidth != -1 && this.mScreenHeight != -1) {
			// Refresh elapsed millis
			long currTime = SystemClock.uptimeMillis();
			// A dt above 3000 ms, for example after the wallpaper was hidden, is treated as zero
			// so animations do not jump.
			long dt = Math.abs(this.preTime - currTime);
			this.preTime = currTime;
	
			if (dt > 3000) {
				dt = 0;
			}
	
			BitmapPool bitmapPool = BitmapPool.GetInstance();
	
			float ratio = bitmapPool.Ratio;
	
			// Calculate offset to set up origin to right corner
			if (bitmapPool.BackgroundImage.getWidth() < mScreenWidth) {
				mOffsetX = 0;
			} else {
				mOffsetX = mScreenWidth - bitmapPool.BackgroundImage.getWidth();
			}
	
			if (bitmapPool.BackgroundImage.getHeight() < mScreenHeight) {
				mOffsetY = 0;
			} else {
				mOffsetY = isPortrait ? (mScreenHeight - bitmapPool.BackgroundImage
						.getHeight()) / 2.0F
						: mScreenHeight
								- bitmapPool.BackgroundImage.getHeight();
			}
	
			// Set up canvas clipping mark
			canvas.translate(mOffsetX, mOffsetY);
			// The clip is given in the translated space and limits drawing to the background's
			// extent.
			canvas.clipRect(mOffsetX, mOffsetY,
					bitmapPool.BackgroundImage.getWidth(),
					bitmapPool.BackgroundImage.getHeight());
	
			// Day night background
			if (!mIsFadeInOut) {
				// Only DayStatus 0 derives the mode from the clock. A transition starts only when
				// the clock's mode differs from the current IsNight/IsSunset flags and no fade is
				// already running.
				if (mWallpaperSettings.DayStatus == 0) {
					if (IsDay()) // Day
					{
						if (mWallpaperSettings.IsNight) {
							mIsFadeInOut = true;
							mFadeInOutAlpha = 0.0F;
							mIsFadeInDirection = false;
	
							ToBeIsNight = false;
							ToBeIsSunset = false;
						}
	
					} else {
						if (IsSunset()) {
							if (!mWallpaperSettings.IsNight
									|| !mWallpaperSettings.IsSunset) {
								mIsFadeInOut = true;
								mFadeInOutAlpha = 0.0F;
								mIsFadeInDirection = false;
	
								ToBeIsNight = true;
								ToBeIsSunset = true;
							}
						} else {
							if (!mWallpaperSettings.IsNight
									|| mWallpaperSettings.IsSunset) {
								mIsFadeInOut = true;
								mFadeInOutAlpha = 0.0F;
								mIsFadeInDirection = false;
	
								ToBeIsNight = true;
								ToBeIsSunset = false;
							}
						}
					}
				}
			} else {
				if (mIsFadeInDirection) {
					// Each half of the fade changes the alpha by 0.255 per ms, so about 1 s to
					// reach full black and 1 s to clear.
					mFadeInOutAlpha -= 0.255F * dt;
					if (mFadeInOutAlpha < 0) {
						mFadeInOutAlpha = 0;
						mIsFadeInOut = false;
					}
	
				} else {
					mFadeInOutAlpha += 0.255F * dt;
					if (mFadeInOutAlpha > 255) {
						mFadeInOutAlpha = 255;
						mIsFadeInDirection = true;
						// At full black the new mode is applied and the bitmaps are reloaded while
						// the screen is hidden. preTime is reset so the loading time does not
						// count as a frame's dt.
						mWallpaperSettings.IsNight = ToBeIsNight;
						mWallpaperSettings.IsSunset = ToBeIsSunset;
	
						mWallpaperEngine.loadBackgroundBitmap();
						mWallpaperEngine.loadBitmap(BitmapPool.GetInstance());
						this.setupChildPosition(isPortrait, ratio);
						preTime = SystemClock.uptimeMillis();
					}
				}
			}
	
			// Cloud size in design pixels, used to bound the plane's respawn position and height.
			int cloudHeight = (int) (621 * ratio);
			int cloudWidth = (int) (1153 * ratio);
	
			// Sky background
			canvas.drawBitmap(bitmapPool.SkyImage, 0, 0, null);
	
			// Moon
			if (!mWallpaperSettings.IsSunset) {
				this.drawMoon(canvas, bitmapPool, ratio, isPortrait);
			}
	
			// background
			canvas.drawBitmap(bitmapPool.BackgroundImage, 0, 0, null);
	
			if (mWallpaperSettings.EnableSmallHouse
					&& bitmapPool.SmallHouse != null) {
				if (isPortrait) {
					switch (mWallpaperSettings.BackgroundIndex) {
					default: // Normal
						canvas.drawBitmap(bitmapPool.SmallHouse.Bitmap,
								635 * ratio, 343 * ratio, null);
					}
				}
			}
	
			// SmokeImage
			if (mWallpaperSettings.EnableSmoke
					&& bitmapPool.SmokeImage.Bitmap != null) {
				int x, y;
				if (isPortrait) {
					switch (mWallpaperSettings.BackgroundIndex) {
					default:
						x = 473;
						y = 729;
						break; // Normal
					}
				} else {
					switch (mWallpaperSettings.BackgroundIndex) {
					default:
						x = 1313;
						y = 105;
						break; // Normal
					}
				}
	
				float scaleConstant = 2.0F;
	
				// The smoke scale grows 0.0005 per ms and restarts after reaching 2, a 4 s cycle.
				this.mSmokeScale += dt / 2000.0F;
	
				if (mSmokeScale > scaleConstant) {
					mSmokeScale = 0.01F;
				}
	
				// Three puffs are phase-shifted by a third of the cycle each. For example, 1.5
				// gives puffs at 1.5, 0.167 and 0.833 after wrapping.
				for (int i = 0; i < 3; i++) {
					float currentScale = this.mSmokeScale + scaleConstant / 3
							* i;
	
					while (currentScale > scaleConstant) {
						currentScale -= scaleConstant;
					}
	
					// Pivoting on the bottom-centre makes each puff grow upward from the chimney
					// point.
					Matrix matrix = new Matrix();
					matrix.postTranslate(-bitmapPool.SmokeImage.Bitmap.getWidth() / 2,
							-bitmapPool.SmokeImage.Bitmap.getHeight());
					matrix.postRotate(0);
					matrix.postScale(currentScale, currentScale);
					matrix.postTranslate((x * ratio + bitmapPool.SmokeImage.Bitmap.getWidth() / 2),
							(int) (y * ratio + bitmapPool.SmokeImage.Bitmap.getHeight()));
					// Alpha falls linearly with scale: 200 at scale 0, 100 at scale 1, 0 at scale
					// 2.
					int smokeAlpha = (int) (mSmokeFlagOutStartAlpha - mSmokeFlagOutStartAlpha * currentScale / scaleConstant);
					if (smokeAlpha < 0)
						smokeAlpha = 0;
					if (smokeAlpha > 255)
						smokeAlpha = 255;
					this.mTransparentPaint.setAlpha(smokeAlpha);
					canvas.drawBitmap(bitmapPool.SmokeImage.Bitmap, matrix,
							this.mTransparentPaint);
				}
			}
	
			/** Day **/
			if (!mWallpaperSettings.IsNight) {
				// The day branch layers balloon, city lights, elf, story, then clouds; the night
				// branch places city lights and the tree light behind the balloon and draws clouds
				// after the story.
				this.drawBalloon(isPortrait, bitmapPool, canvas, ratio, dt);
			}
	
			if (!mWallpaperSettings.IsNight) {
				this.drawCityLight(isPortrait, bitmapPool, canvas, ratio);
			}
	
			// Elf
			if (!mWallpaperSettings.IsNight) {
				if (mWallpaperSettings.EnableElf && bitmapPool.Elf != null) {
					if (isPortrait) {
						bitmapPool.Elf.mPosX = (int) (508 * ratio);
						bitmapPool.Elf.mPosY = (int) (1483 * ratio);
					} else {
						bitmapPool.Elf.mPosX = (int) (1350 * ratio);
						bitmapPool.Elf.mPosY = (int) (859 * ratio);
					}
					bitmapPool.Elf.draw(canvas, dt, null);
				}
			}
	
			if (!mWallpaperSettings.IsNight) {
				this.drawSantaState(isPortrait, bitmapPool, canvas, dt, ratio);
			}
	
			if (!mWallpaperSettings.IsNight) {
				this.drawCityLightFront(isPortrait, bitmapPool, canvas, ratio);
			}
	
			if (!mWallpaperSettings.IsNight) {
				this.drawCloud(isPortrait, bitmapPool, canvas, ratio, dt, 255);
			}
	
			/***** Night ****/
			if (mWallpaperSettings.IsNight) {
				this.drawCityLight(isPortrait, bitmapPool, canvas, ratio);
			}
	
			// Tree light
			if (mWallpaperSettings.EnableTreeLight
					&& bitmapPool.TreeLightImage != null
					&& mWallpaperSettings.IsNight) {
	
				// The alpha moves 255 per second and reverses at 0 and 180, about 0.7 s per sweep.
				float transparentValue = 255F * dt / 1000;
	
				if (mTreeLightTransparentDirection > 0) {
					this.mTreeLightTransparent += transparentValue;
					if (mTreeLightTransparent > 180)
						mTreeLightTransparentDirection = -1;
				} else {
					this.mTreeLightTransparent -= transparentValue;
					if (mTreeLightTransparent < 0)
						mTreeLightTransparentDirection = 1;
				}
	
				if (mTreeLightTransparent < 0)
					mTreeLightTransparent = 0;
				if (mTreeLightTransparent > 180)
					mTreeLightTransparent = 180;
	
				mTransparentPaint.setAlpha((int) mTreeLightTransparent);
				if (isPortrait) {
					canvas.drawBitmap(bitmapPool.TreeLightImage.Bitmap,
							122 * ratio, 1133 * ratio, mTransparentPaint);
				} else {
					canvas.drawBitmap(bitmapPool.TreeLightImage.Bitmap,
							963 * ratio, 504 * ratio, mTransparentPaint);
				}
	
			}
	
			if (mWallpaperSettings.IsNight) {
				this.drawBalloon(isPortrait, bitmapPool, canvas, ratio, dt);
			}
	
			// Elf
			if (mWallpaperSettings.IsNight) {
				if (mWallpaperSettings.EnableElf && bitmapPool.Elf != null) {
					if (isPortrait) {
						bitmapPool.Elf.mPosX = (int) (508 * ratio);
						bitmapPool.Elf.mPosY = (int) (1483 * ratio);
					} else {
						bitmapPool.Elf.mPosX = (int) (1350 * ratio);
						bitmapPool.Elf.mPosY = (int) (859 * ratio);
					}
					bitmapPool.Elf.draw(canvas, dt, null);
				}
			}
	
			if (mWallpaperSettings.IsNight) {
				this.drawSantaState(isPortrait, bitmapPool, canvas, dt, ratio);
			}
	
			if (mWallpaperSettings.IsNight) {
				// Night clouds are translucent except on background 0.
				if (mWallpaperSettings.BackgroundIndex == 0) {
					this.drawCloud(isPortrait, bitmapPool, canvas, ratio, dt, 255);
				} else {
					this.drawCloud(isPortrait, bitmapPool, canvas, ratio, dt, 100);
				}
			}
	
			if (mWallpaperSettings.IsNight) {
				this.drawCityLightFront(isPortrait, bitmapPool, canvas, ratio);
			}
	
			// Plane
			if (mWallpaperSettings.EnablePlane
					&& bitmapPool.PlaneImage != null
					&& bitmapPool.PlaneImage.Bitmap != null) {
				// The plane flies left at 1080*ratio pixels per 7 s. Once a cloud width past the
				// left edge, it respawns right of the screen after a random distance of up to
				// three cloud widths.
				mPlaneX -= 1080.0F * bitmapPool.Ratio / 7000.0F * dt;
								
				if (mPlaneX < -cloudWidth) {
					mPlaneX = mScreenWidth + rand.nextInt(cloudWidth*3);
					// The new height is random below 80% of the cloud height, moved down by half a
					// cloud height in portrait.
					mPlaneY = rand.nextInt((int) (cloudHeight * 0.8F));
					
					if(isPortrait) {
						mPlaneY += cloudHeight / 2.0F;
					}
					
				} else {
					// As with the sleigh, the sine is added to y each frame, so the height drifts
					// cumulatively around the respawn height.
					mPlaneY += (float) (mPlaneFloatingAmpitue
							* ratio * Math.sin(mPlaneFloatingThera));
	
					mPlaneFloatingThera += 0.0013333333F * dt;
					if (mPlaneFloatingThera > 2 * Math.PI) {
						mPlaneFloatingThera = (float) (mPlaneFloatingThera - 2
								* Math.PI);
						mPlaneFloatingAmpitue = rand.nextInt(7) + 3;
					}
				}
	
				
				canvas.drawBitmap(bitmapPool.PlaneImage.Bitmap, mPlaneX,
						mPlaneY, null);
			}
	
			// DraweSnow
			if (mWallpaperSettings.EnableSnow) {
				if (mWallpaperSettings.IsNight) {
					// The night snow colour is a translucent grey.
					this.mSnow.setSnowColor(0xDDAAAAAA);
				} else {
					this.mSnow.setSnowColor(Color.WHITE);
				}
	
				// The negative offsets let the snow cover the visible screen despite the canvas
				// translation.
				this.mSnow.movesnow(canvas, bitmapPool.Ratio, -mOffsetX,
						-mOffsetY);
			}
					
	
			// Draw fade in/out
			if (mIsFadeInOut) {
				// Drawn last so the fade darkens every layer.
				this.mLightingPaint.setColor(Color.BLACK);
				this.mLightingPaint.setAlpha((int) this.mFadeInOutAlpha);
				canvas.drawRect(0, 0, bitmapPool.BackgroundImage.getWidth(),
						bitmapPool.BackgroundImage.getHeight(),
						this.mLightingPaint);
			}
		}
	}

	/**
	 * Maps SnowLevel 2, 3 and 4 to 90, 200 and 300 flakes; level 1, any other value, or null
	 * settings give 50.
	 */
	public int getNoOfSnowElement() {
		int snowLevel = 50;
		if (mWallpaperSettings != null) {
			switch (mWallpaperSettings.SnowLevel) {
			case 2:
				snowLevel = 90;
				break;
			case 3:
				snowLevel = 200;
				break;
			case 4:
				snowLevel = 300;
				break;
			case 1:
			default:
				snowLevel = 50;
				break;
			}
		}
		return snowLevel;
	}
	
	//Delegating the settings update to the scene
	public void onUpdatePreferences() {
		// Restarts the story so changed toggles take effect from state 0. The snow count is
		// updated only if updateSize has already created the snow animation.
		this.resetSantaState();
		if(this.mSnow!=null) {
			this.mSnow.setSnowLevel(this.getNoOfSnowElement());
		}
	}

	public void handleTouch(float x, float y) {
	}
}
