/*
 * Runs an animated live wallpaper in which the service hands each wallpaper instance a
 * WallpaperEngine that reads its settings from a private SharedPreferences file, keeps bitmaps in
 * the shared BitmapPool from BitmapPool.GetInstance(), and has a Scene paint them. Startup,
 * surface changes and preference changes all follow the same path: updateSettings, then
 * loadBackgroundBitmap, which sets the pool's scale Ratio from screen and background size, then
 * loadBitmap, which scales the other images and sprites by that Ratio and releases the ones that
 * are switched off. Frames come from a Runnable that draws once and posts itself again on the
 * engine's Handler while the wallpaper is visible. The pool's Current* and IsPortrait* fields
 * record what is loaded, so images are decoded again only when orientation, day/night state or the
 * chosen image changes.
 */
package com.evlatro.livewallpaper.christmas;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class Wallpaper extends WallpaperService {
	/**
	 * Name of the preferences file. The engine's constructor and onSurfaceChanged register the
	 * change listener on it, and onDestroy unregisters from the same file, so all three must use
	 * this one name.
	 */
	public static final String SHARED_PREFS_NAME = "com.evlatro.livewallpaper.christmas";

	
	@Override
	public void onCreate() {
		super.onCreate();

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}
	
	/**
	 * One instance exists per running wallpaper. It owns the frame loop and the Scene, and it
	 * writes into the shared BitmapPool.
	 */
	class WallpaperEngine extends Engine implements OnSharedPreferenceChangeListener  {
		private Scene scene = null;
		private WallpaperSettings mWallpaperSettings = new WallpaperSettings();
		/**
		 * Controls whether draw schedules the next frame. onVisibilityChanged sets it, and
		 * onSurfaceDestroyed clears it so the loop stops once the surface is gone.
		 */
		private boolean visible = true;
		private final Handler handler = new Handler();
		/**
		 * A single Runnable object is reused for every frame, so
		 * handler.removeCallbacks(drawRunner) can drop any pending frame before a new one is
		 * posted.
		 */
		private final Runnable drawRunner = new Runnable() {
			
			@Override
			public void run() {
				// Exceptions from draw end here. If one is thrown before draw reaches postDelayed,
				// no next frame is queued, and the loop resumes only when onVisibilityChanged
				// posts again.
				try {
					draw();
				} catch (Exception e) {
				}
				
			}
		};


		
		public WallpaperEngine() {
			super();


			// The order matters. Settings are read first because Scene and setup depend on them.
			SharedPreferences prefs = Wallpaper.this.getSharedPreferences(
					SHARED_PREFS_NAME, MODE_PRIVATE);
			prefs.registerOnSharedPreferenceChangeListener(this);
			updateSettings(prefs);
			setTouchEventsEnabled(true);
			
			scene = new Scene(mWallpaperSettings,this);
			// A DayStatus of 0 means day, night and sunset come from the Scene's clock check. This
			// must happen before setup so the first images chosen match the time of day. Values 1
			// to 3 are handled later in loadBackgroundBitmap.
			if(mWallpaperSettings.DayStatus == 0){
				mWallpaperSettings.IsNight = !scene.IsDay();
				mWallpaperSettings.IsSunset = scene.IsSunset();
			}
			setup();
			
			// Posts the first frame. Each draw then schedules the next one.
			handler.post(drawRunner);
		}
		
		
	
		private void draw(){
			BitmapPool bitmapPool = BitmapPool.GetInstance();
			// Reloads the background when the orientation stored in the pool no longer matches the
			// Scene's current screen shape, for example after a rotation that happened before
			// onSurfaceChanged ran.
			if (bitmapPool.IsPortraitBackgroundImage != scene.mScreenHeight > scene.mScreenWidth)
				loadBackgroundBitmap();
			SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			long preTime = SystemClock.uptimeMillis(); 
			try
			{
				// lockCanvas can return null when the surface is not ready. That frame is skipped,
				// but the next one is still scheduled. The finally block posts only a canvas that
				// was actually locked.
				c=holder.lockCanvas();
				if (c != null) 
				{		
					if (scene != null)
						scene.draw(c);			
				}
			}finally
			{
				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}
			}
			// Removing any pending frame first keeps at most one drawRunner queued, even if
			// onVisibilityChanged has also posted one.
			handler.removeCallbacks(drawRunner);    
			if (visible) 
			{ 
			    // Frames are spaced so each starts about 33 ms after the previous one started. If
			    // drawing took 12 ms, the next post waits 21 ms. A 40 ms draw gives -7, which is
			    // clamped to 0 so the next frame runs at once.
			    long d = 33 - Math.abs(SystemClock.uptimeMillis() - preTime);

			    if (d < 0)  d = 0;
			 
			    handler.postDelayed(drawRunner, d); 
			}
		}
		
		/**
		 * Copies every preference into mWallpaperSettings, with a default when a key is absent.
		 * Numeric choices are stored as strings and parsed, so a non-numeric value throws
		 * NumberFormatException. onSurfaceChanged and onSharedPreferenceChanged catch it, but the
		 * constructor does not.
		 */
		protected  void updateSettings(SharedPreferences prefs)
		{
			mWallpaperSettings.SnowLevel = Integer.parseInt(prefs.getString("SnowLevel", "4"));
			mWallpaperSettings.EnableSnow = prefs.getBoolean("EnableSnow", true);
			mWallpaperSettings.EnableCloud = prefs.getBoolean("EnableCloud", true);
			mWallpaperSettings.EnableSanta = prefs.getBoolean("EnableSanta", true);
			mWallpaperSettings.EnableBalloon = prefs.getBoolean("EnableBalloon", true);
			mWallpaperSettings.EnablePlane = prefs.getBoolean("EnablePlane", false);
			mWallpaperSettings.EnableSmoke = prefs.getBoolean("EnableSmoke", true);
			mWallpaperSettings.EnableTreeLight = prefs.getBoolean("EnableTreeLight", true);
			mWallpaperSettings.EnableSleigh = prefs.getBoolean("EnableSleigh", true);
			mWallpaperSettings.EnableChild = prefs.getBoolean("EnableChild", true);
			mWallpaperSettings.EnableChildPlayBalloon = prefs.getBoolean("EnableChildPlayBalloon", false);
			mWallpaperSettings.EnableElf = prefs.getBoolean("EnableElf", true);
			mWallpaperSettings.EnableDeers = prefs.getBoolean("EnableDeers", false);
			mWallpaperSettings.CloudSpeed = Integer.parseInt(prefs.getString("CloudSpeedLevel", "10"));
			mWallpaperSettings.DayStatus = Integer.parseInt(prefs.getString("DayStatus", "0"));
			mWallpaperSettings.DayStartTime = Integer.parseInt(prefs.getString("DayStartTime", "6"));
			mWallpaperSettings.DayEndTime = Integer.parseInt(prefs.getString("DayEndTime", "17"));
			mWallpaperSettings.BackgroundIndex = Integer.parseInt(prefs.getString("BackgroundIndex", "0"));
			mWallpaperSettings.EnableMoon = prefs.getBoolean("EnableMoon", false);
			mWallpaperSettings.MoonSizeRatio = Float.parseFloat(prefs.getString("MoonScale", "0.5f"));
			mWallpaperSettings.MoonTypes = Integer.parseInt(prefs.getString("MoonTypes", "0"));
			mWallpaperSettings.MoonIndex = Integer.parseInt(prefs.getString("MoonIndex", "0"));
			mWallpaperSettings.BalloonWordIndex = Integer.parseInt(prefs.getString("BalloonWordIndex", "0"));
			mWallpaperSettings.BalloonTypeIndex = Integer.parseInt(prefs.getString("BalloonTypeIndex", "0"));
			mWallpaperSettings.EnableSunset = prefs.getBoolean("EnableSunset", false);
			mWallpaperSettings.BalloonTopLevel = Integer.parseInt(prefs.getString("BalloonTopLevel", "40"));
			mWallpaperSettings.BalloonXPos = Integer.parseInt(prefs.getString("BalloonXPos","1"));
			mWallpaperSettings.IsEnableTitle = prefs.getBoolean("IsEnableTitle", false);
		}

		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);


		}

		@Override
		public void onDestroy() {
			// Stops preference callbacks for this engine so a destroyed engine does not reload
			// bitmaps.
			Wallpaper.this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE)
					.unregisterOnSharedPreferenceChangeListener(this);
		}
	
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Stops the loop before the surface goes away so draw does not try to lock a destroyed
			// surface.
			this.visible = false; 
			handler.removeCallbacks(drawRunner); 	
		}
		
		@Override
		public void onVisibilityChanged(boolean visible){
			this.visible = visible;
			// Becoming visible restarts the loop right away. Becoming hidden cancels the pending
			// frame, and draw will not post another while visible is false.
			if (visible) { 
		        handler.post(drawRunner); 
		    } else { 
		        handler.removeCallbacks(drawRunner); 
		    } 
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);

			try
			{
				SharedPreferences prefs = Wallpaper.this.getSharedPreferences(
						SHARED_PREFS_NAME, MODE_PRIVATE);
				// Reads the settings again on every size change and loads the background when the
				// new width and height reverse the stored orientation. A square surface (width
				// equal to height) skips this pre-check. setup then loads the remaining bitmaps
				// before the Scene is given the new size. Any exception stops the rest of this
				// sequence.
				prefs.registerOnSharedPreferenceChangeListener(this);
				updateSettings(prefs);
				BitmapPool bitmapPool = BitmapPool.GetInstance();
				if((width > height && bitmapPool.IsPortraitBackgroundImage) || (width < height && !bitmapPool.IsPortraitBackgroundImage))
					loadBackgroundBitmap();
				
				setup();
				scene.updateSize(width, height);
			}catch(Exception e)
			{
				
			}
		}

	
		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			// Only the first finger down and any extra finger down are forwarded. getX and getY
			// without an index give the position of pointer index 0.
			int maskedAction = event.getActionMasked(); 
			switch (maskedAction) {
			    case MotionEvent.ACTION_DOWN:
			    case MotionEvent.ACTION_POINTER_DOWN: 
					scene.handleTouch(event.getX(),event.getY());
					break;
			}

		}
		
		private void joinThread(Thread thread)
		{
			boolean retry = true;
			while(retry)
			{
				try
				{
					thread.join();
					retry = false;
				}
				catch(InterruptedException e)
				{
				}
			}
		}
		
		private void setup(){			
			loadBackgroundBitmap();

			loadBitmap(BitmapPool.GetInstance());

		}
		
		
		/**
		 * Takes ownership of orgBitmap. createScaledBitmap may return the same instance when the
		 * size does not change, so the source is recycled only when a new bitmap came back.
		 * Callers must not use orgBitmap after this call.
		 */
		private Bitmap scaleBitmap(Bitmap orgBitmap,int width,int height)
		{
			Bitmap bmp = Bitmap.createScaledBitmap(orgBitmap, width , height , true);

			if(bmp != orgBitmap)
				orgBitmap.recycle();
			return bmp;
		}
		
		public void loadBackgroundBitmap(){
			
			Point size = getDisplaySize();
			
			// Fixed day modes override the clock-based IsNight and IsSunset values. The default
			// case keeps the values set in the constructor when DayStatus is 0.
			switch(mWallpaperSettings.DayStatus){
			case 1:		// Always Day light
				mWallpaperSettings.IsNight = false;		
				mWallpaperSettings.IsSunset = false;
				break;
			case 2:		// always Night
				mWallpaperSettings.IsNight = true;		
				mWallpaperSettings.IsSunset = true;
				break;	
				
			case 3:		// always Night, & Dark Night
				mWallpaperSettings.IsNight = true;		
				mWallpaperSettings.IsSunset = false;
				break;
			default:
				break;
			}
			
			Bitmap bgBitmap;
			
			boolean isBackgroundUpdated = false;
			boolean isSkyUpdated = false;		
			
			BitmapPool bitmapPool = BitmapPool.GetInstance();
			
			int screenWidth = size.x;
			int screenHeight = size.y;
			

			// The old bitmaps are kept so they can be recycled only after their replacements are
			// stored in the pool.
			Bitmap oldBackgroundBitmap = bitmapPool.BackgroundImage;
			Bitmap oldSkyBitmap = bitmapPool.SkyImage;
			
			
			// When width is greater than height, the landscape (_h) images are used. A square or
			// portrait screen uses the _v images.
			if (size.x > size.y)
			{
				// The background is decoded again on a switch from portrait, on first load, on a
				// new BackgroundIndex, or on a change between night and day. CurrentIsNight is
				// updated only in the sky block below, so this check must run before that block or
				// a night change would go unseen here.
				if(bitmapPool.IsPortraitBackgroundImage || oldBackgroundBitmap == null || bitmapPool.CurrentBackgroundImageIndex != mWallpaperSettings.BackgroundIndex || bitmapPool.CurrentIsNight != mWallpaperSettings.IsNight)
				{
					isBackgroundUpdated = true;
					bitmapPool.IsPortraitBackgroundImage = false;
					if (mWallpaperSettings != null)
					{
						switch(mWallpaperSettings.BackgroundIndex){
						case 1:
							bgBitmap = BitmapFactory.decodeResource(getResources(), mWallpaperSettings.IsNight  ?  R.drawable.bg1_night2_h : R.drawable.bg1_h);
							break;
						default:
							bgBitmap = BitmapFactory.decodeResource(getResources(), mWallpaperSettings.IsNight  ?  R.drawable.bg1_night_h : R.drawable.bg1_h);
							break;
						}

						bitmapPool.CurrentBackgroundImageIndex = mWallpaperSettings.BackgroundIndex;
						
					}
					else
						bgBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.bg1_h);

					// Fits the background to the screen height, then switches to fitting the width
					// if the scaled width falls more than 10 px short. Example: a 1920x1080 screen
					// with a 1200x900 image gives Ratio 1.2, a width of 1440, and 1440 + 10 <
					// 1920, so Ratio becomes 1920/1200 = 1.6.
					bitmapPool.Ratio = screenHeight / (float)bgBitmap.getHeight();
					if(bgBitmap.getWidth() * bitmapPool.Ratio + 10f < screenWidth)
						bitmapPool.Ratio = screenWidth / (float)bgBitmap.getWidth();
					
					bitmapPool.BackgroundImage =  scaleBitmap(bgBitmap,(int)(bgBitmap.getWidth() * bitmapPool.Ratio),(int) (bgBitmap.getHeight() * bitmapPool.Ratio));
				}
				
				
				// The sky is reloaded under the same conditions as the background, and also when
				// the sunset state changes at night. It is scaled with the background's Ratio so
				// the two layers line up.
				if( bitmapPool.IsPortraitSkyImage || oldSkyBitmap == null || bitmapPool.CurrentSkyImageIndex != mWallpaperSettings.SkyIndex || bitmapPool.CurrentIsNight != mWallpaperSettings.IsNight || (mWallpaperSettings.IsNight && bitmapPool.CurrentIsSunset != mWallpaperSettings.IsSunset))
				{
					isSkyUpdated = true;
					bitmapPool.IsPortraitSkyImage = false;
					bitmapPool.CurrentIsNight = mWallpaperSettings.IsNight;
					// CurrentIsSunset is recorded only at night. In daytime it is stored as false.
					bitmapPool.CurrentIsSunset = bitmapPool.CurrentIsNight ? mWallpaperSettings.IsSunset:false;
					
					if(mWallpaperSettings.IsNight){
						if (mWallpaperSettings != null)
						{
							switch(mWallpaperSettings.SkyIndex){
							case 1:

							default:

								break;
							}
							bgBitmap = BitmapFactory.decodeResource(getResources(), mWallpaperSettings.IsSunset ? R.drawable.sky3n_h:R.drawable.sky1n_h);
							bitmapPool.CurrentSkyImageIndex = mWallpaperSettings.SkyIndex;
						}
						else 
							bgBitmap = BitmapFactory.decodeResource(getResources(),mWallpaperSettings.IsSunset ? R.drawable.sky3n_h:R.drawable.sky1n_h);
					}
					else{
						if (mWallpaperSettings != null)
						{
							switch(mWallpaperSettings.SkyIndex){
							case 1:
							
							default:
								
								break;
							}
							bgBitmap = BitmapFactory.decodeResource(getResources(), mWallpaperSettings.IsSunset ? R.drawable.sky3n_h:R.drawable.sky1_h);
							bitmapPool.CurrentSkyImageIndex = mWallpaperSettings.SkyIndex;
						}
						else 
							bgBitmap = BitmapFactory.decodeResource(getResources(),mWallpaperSettings.IsSunset ? R.drawable.sky3n_h:R.drawable.sky1_h);
					}					
					
					bitmapPool.SkyImage = scaleBitmap(bgBitmap, (int)(bgBitmap.getWidth() * bitmapPool.Ratio), (int)(bgBitmap.getHeight() * bitmapPool.Ratio));
				}
			}
			else{
				// Portrait works like the landscape case, with the roles of width and height
				// swapped.
				if(!bitmapPool.IsPortraitBackgroundImage || oldBackgroundBitmap == null || bitmapPool.CurrentBackgroundImageIndex != mWallpaperSettings.BackgroundIndex || bitmapPool.CurrentIsNight != mWallpaperSettings.IsNight)
				{
					bitmapPool.IsPortraitBackgroundImage = true;
					isBackgroundUpdated = true;
					if (mWallpaperSettings != null)
					{
						switch(mWallpaperSettings.BackgroundIndex){
						case 1:
							bgBitmap = BitmapFactory.decodeResource(getResources(), mWallpaperSettings.IsNight  ?  R.drawable.bg1_night2_v : R.drawable.bg1_v);
							break;
						default:
							bgBitmap = BitmapFactory.decodeResource(getResources(), mWallpaperSettings.IsNight  ?  R.drawable.bg1_night_v : R.drawable.bg1_v);	
							break;
						}

						bitmapPool.CurrentBackgroundImageIndex = mWallpaperSettings.BackgroundIndex;
					}
					else
						bgBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.bg1_v);
					
					// Fits the width first, then fits the height if the scaled height falls more
					// than 10 px short. Example: a 1080x1920 screen with a 900x1200 image gives
					// Ratio 1.2, a height of 1440, and 1440 + 10 < 1920, so Ratio becomes
					// 1920/1200 = 1.6.
					bitmapPool.Ratio = screenWidth / (float)bgBitmap.getWidth();
					if(bgBitmap.getHeight() * bitmapPool.Ratio + 10f < screenHeight)
						bitmapPool.Ratio =  screenHeight / (float)bgBitmap.getHeight();	
					
					bitmapPool.BackgroundImage =  scaleBitmap(bgBitmap,(int)(bgBitmap.getWidth() * bitmapPool.Ratio), (int)(bgBitmap.getHeight() * bitmapPool.Ratio));
				}
				if(!bitmapPool.IsPortraitSkyImage || oldSkyBitmap == null || bitmapPool.CurrentSkyImageIndex != mWallpaperSettings.SkyIndex || bitmapPool.CurrentIsNight != mWallpaperSettings.IsNight || (bitmapPool.CurrentIsNight == mWallpaperSettings.IsNight && bitmapPool.CurrentIsSunset != mWallpaperSettings.IsSunset))
				{
					isSkyUpdated = true;
					bitmapPool.IsPortraitSkyImage = true;
					bitmapPool.CurrentIsNight = mWallpaperSettings.IsNight;
					bitmapPool.CurrentIsSunset = bitmapPool.CurrentIsNight ? mWallpaperSettings.IsSunset:false;
					
					if(mWallpaperSettings.IsNight)
					{
						if (mWallpaperSettings != null)
						{
							switch(mWallpaperSettings.SkyIndex){
							case 1:

							default:
								
								break;
							}
							bgBitmap = BitmapFactory.decodeResource(getResources(), mWallpaperSettings.IsSunset ? R.drawable.skyn3_v:R.drawable.sky1n_v);
							bitmapPool.CurrentSkyImageIndex = mWallpaperSettings.SkyIndex;
						}
						else 
							bgBitmap = BitmapFactory.decodeResource(getResources(), mWallpaperSettings.IsSunset ? R.drawable.skyn3_v:R.drawable.sky1n_v);		
					}
					else{
						if (mWallpaperSettings != null)
						{
							switch(mWallpaperSettings.SkyIndex){
							case 1:
								
							default:
								
								break;
							}
							bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sky1_v);
							bitmapPool.CurrentSkyImageIndex = mWallpaperSettings.SkyIndex;
						}
						else 	
							bgBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.sky1_v);
					}
					bitmapPool.SkyImage = scaleBitmap(bgBitmap, (int)(bgBitmap.getWidth() * bitmapPool.Ratio), (int)(bgBitmap.getHeight() * bitmapPool.Ratio));
				}
			}
			
			if(isBackgroundUpdated)  //The background image has been updated
			{
				// Recycles the old bitmap only when a new one replaced it. The identity check
				// keeps a bitmap that scaleBitmap returned unchanged from being recycled.
				if(oldBackgroundBitmap != null && oldBackgroundBitmap != bitmapPool.BackgroundImage)
				oldBackgroundBitmap.recycle();
			}
			
			if(isSkyUpdated)  //The sky image has been updated
			{
				if(oldSkyBitmap != null && oldSkyBitmap != bitmapPool.SkyImage)
				oldSkyBitmap.recycle();
			}
		}
		
		
		/**
		 * When loading, a new sprite is created only if the slot is empty; an existing sprite is
		 * returned unchanged. When unloading, the sprite's bitmap is recycled and null is
		 * returned. The caller must store the result back into its pool field.
		 */
		private AnimatedSprite handleLoadAndUnloadAnimatedSprite(boolean isLoad,AnimatedSprite animatedSprite, int x , int y,float scale,int fps, int frameNumber, boolean isPlayOnce,boolean isPlay,boolean isHorizontal,int imageId)
		{
			if(isLoad)
			{
				if(animatedSprite == null)
				{
					Bitmap bitmapSprite = BitmapFactory.decodeResource(getResources(), imageId);				
					//Resize bitmap for increase performance
					int widthPadding = (int)(bitmapSprite.getWidth() * scale) % 2 == 0 ? 0 : 1;
					bitmapSprite = scaleBitmap(bitmapSprite,(int) (bitmapSprite.getWidth() * scale) + widthPadding, (int)(bitmapSprite.getHeight() * scale));						
					animatedSprite = new AnimatedSprite(bitmapSprite, x, y,1.0f,fps, frameNumber,isPlayOnce,isPlay,isHorizontal);
				}
			}
			else
			{
				if(animatedSprite != null)
				{
					animatedSprite.mBitmapSprite.recycle();
					animatedSprite.mBitmapSprite = null;
					animatedSprite = null;
				}
			}
			
			return animatedSprite;
		}
		
		/**
		 * Changes bitmapInfo in place and also returns it. bitmapInfo must not be null. When
		 * loading, a cached bitmap is dropped if its image id differs, or, when
		 * reloadWhenScaleNotEqual is set, if its stored Ratio differs from the pool's. It is then
		 * decoded again and scaled by the pool Ratio, or kept at 1f when isScale is false. When
		 * unloading, the bitmap is recycled.
		 */
		private BitmapPool.BitmapInfo handleLoadAndUnloadImage(boolean isLoad,BitmapPool.BitmapInfo bitmapInfo, int imageId,boolean reloadWhenScaleNotEqual,boolean isScale)
		{
			if(isLoad)
			{
				if((reloadWhenScaleNotEqual && bitmapInfo.Bitmap != null && (bitmapInfo.Ratio != BitmapPool.GetInstance().Ratio)) 
						|| ((bitmapInfo.Bitmap != null) && (bitmapInfo.ImageId != imageId)))
				{
					bitmapInfo.Bitmap.recycle();
					bitmapInfo.Bitmap = null;
				}
				
				if(bitmapInfo.Bitmap == null)
				{
					bitmapInfo.ImageId = imageId;
					Bitmap bmp = BitmapFactory.decodeResource(getResources(), imageId);
					if(isScale)
					{
						bitmapInfo.Bitmap = scaleBitmap(bmp, (int)(bmp.getWidth() * BitmapPool.GetInstance().Ratio), (int)(bmp.getHeight() * BitmapPool.GetInstance().Ratio));
						bitmapInfo.Ratio = BitmapPool.GetInstance().Ratio;
					}
					else
					{
						bitmapInfo.Bitmap = bmp;
						bitmapInfo.Ratio = 1f;
					}
				}
			}
			else{
				if(bitmapInfo.Bitmap != null)
				{
					bitmapInfo.Bitmap.recycle();
					bitmapInfo.Bitmap = null;
				}
			}
			
			return bitmapInfo;
		}
		
		private Point getDisplaySize()
		{	
			Point size = new Point();
			Display display = getWindowManager().getDefaultDisplay();
            // Display.getSize does not exist on some older platforms. The NoSuchMethodError
            // fallback uses the deprecated getWidth and getHeight, which is why the class
            // suppresses deprecation warnings.
            try {
            	display.getSize(size);
            } catch (java.lang.NoSuchMethodError ignore) {
            	size.x = display.getWidth();
    			size.y= display.getHeight();
            }
            return size;
		}
		/**
		 * Must run after loadBackgroundBitmap has set bitmapPool.Ratio, because every scaled image
		 * and sprite uses it. Each handle* call loads or releases its image depending on the
		 * matching Enable flag, so switching a setting off here frees that image's memory.
		 */
		public void loadBitmap(BitmapPool bitmapPool){
			
			getDisplaySize();
			
			if(bitmapPool.BackgroundImage == null)
			{
				loadBackgroundBitmap();
			}
			//Cloud
			bitmapPool.CloudImage = handleLoadAndUnloadImage(mWallpaperSettings.EnableCloud,bitmapPool.CloudImage , mWallpaperSettings.IsNight && mWallpaperSettings.BackgroundIndex == 0?R.drawable.cloud_night :R.drawable.cloud,false,true);

			bitmapPool.PlaneImage = handleLoadAndUnloadImage(mWallpaperSettings.EnablePlane, bitmapPool.PlaneImage,mWallpaperSettings.IsNight ? R.drawable.plane_night:R.drawable.plane, false,true);
			
			int hotAirBalloonImageId = 0;
			// Type 2 selects the snowman balloon. Every other type uses the plain balloon, and at
			// night BalloonWordIndex picks the plain or the xmas-word variant.
			switch(mWallpaperSettings.BalloonTypeIndex)
			{
			case 2:
				hotAirBalloonImageId = mWallpaperSettings.IsNight ?R.drawable.snowman_balloon_night: R.drawable.snowman_balloon;
				break;
			default:
				if(mWallpaperSettings.IsNight)
				{
					hotAirBalloonImageId = mWallpaperSettings.BalloonWordIndex == 0 ?R.drawable.balloon_night : R.drawable.balloon_night_xmas;
				}
				else
				{
					hotAirBalloonImageId = R.drawable.balloon;
				}
			}
			bitmapPool.BalloonImage = handleLoadAndUnloadImage(mWallpaperSettings.EnableBalloon, bitmapPool.BalloonImage,hotAirBalloonImageId,false,true);


			bitmapPool.SmokeImage = handleLoadAndUnloadImage(mWallpaperSettings.EnableSmoke, bitmapPool.SmokeImage,mWallpaperSettings.IsNight ?R.drawable.smoke_night:R.drawable.smoke,true,true);


			bitmapPool.CityLightImage =  handleLoadAndUnloadImage(mWallpaperSettings.EnableCityLight,bitmapPool.CityLightImage,mWallpaperSettings.IsNight ? R.drawable.citylight1n : R.drawable.citylight1,true,true);

			bitmapPool.TreeLightImage =  handleLoadAndUnloadImage(mWallpaperSettings.EnableTreeLight,bitmapPool.TreeLightImage,R.drawable.treelight,true,true);

			bitmapPool.Moon = handleLoadAndUnloadImage(mWallpaperSettings.EnableMoon, bitmapPool.Moon, mWallpaperSettings.MoonIndex == 1 ? R.drawable.moon:R.drawable.moon2, true ,true) ;
			bitmapPool.SmallHouse = handleLoadAndUnloadImage(mWallpaperSettings.EnableSmallHouse, bitmapPool.SmallHouse,  mWallpaperSettings.IsNight?R.drawable.smallhouse_night:R.drawable.smallhouse ,true,true) ;

			//Santa
			if(mWallpaperSettings.EnableSanta && bitmapPool.Santa == null)
			{		
				bitmapPool.Santa = new AnimatedSprite(BitmapFactory.decodeResource(getResources(), R.drawable.santa_sprite), 0, 0,bitmapPool.Ratio,10,4,false,true,true);
			}
			
			bitmapPool.ChildUnhappy = handleLoadAndUnloadAnimatedSprite(mWallpaperSettings.EnableChild,bitmapPool.ChildUnhappy, 0, 0,bitmapPool.Ratio, 5, 2, false, true, true, R.drawable.child1_sprite);
			bitmapPool.Childhappy = handleLoadAndUnloadAnimatedSprite(mWallpaperSettings.EnableChild,bitmapPool.Childhappy, 0, 0,bitmapPool.Ratio, 2, 2,false,true,true, R.drawable.child2_sprite);
			bitmapPool.Elf = handleLoadAndUnloadAnimatedSprite(mWallpaperSettings.EnableElf,bitmapPool.Elf, 0, 0,bitmapPool.Ratio, 5, 2,false,true,true, R.drawable.elf1);
			bitmapPool.ChildPlayBalloon = handleLoadAndUnloadAnimatedSprite(mWallpaperSettings.EnableChildPlayBalloon,bitmapPool.ChildPlayBalloon, 0, 0,bitmapPool.Ratio, 5, 1,false,true,true, R.drawable.child_balloon);
			bitmapPool.BallImage =  handleLoadAndUnloadImage(mWallpaperSettings.EnableChildPlayBalloon,bitmapPool.BallImage,R.drawable.ball,true,true);
			
			if(mWallpaperSettings.EnableChild && bitmapPool.Santa_gift == null )
			{
				bitmapPool.Santa_gift = new AnimatedSprite(BitmapFactory.decodeResource(getResources(), R.drawable.santa_gift_sprite), 0, 0,bitmapPool.Ratio,3,3,true,true,true);		
			}
			
		
			//Sleigh		
			if(mWallpaperSettings.EnableSleigh)
			{
				bitmapPool.SleighSprite = handleLoadAndUnloadImage(mWallpaperSettings.EnableSleigh, bitmapPool.SleighSprite,mWallpaperSettings.IsNight ? R.drawable.sleigh_night_sprite : R.drawable.sleigh_sprite,true,false);
				if(bitmapPool.Sleigh == null)
					bitmapPool.Sleigh = new AnimatedSprite(bitmapPool.SleighSprite.Bitmap, 0, 0,bitmapPool.Ratio,20, 3,false,true,false);
				else
					bitmapPool.Sleigh.mBitmapSprite = bitmapPool.SleighSprite.Bitmap;
			}
			if(mWallpaperSettings.EnablePushingElf)
			{
				bitmapPool.PushingElfSprite = handleLoadAndUnloadImage(mWallpaperSettings.EnablePushingElf, bitmapPool.PushingElfSprite, mWallpaperSettings.IsNight ?R.drawable.elf2 : R.drawable.elf2,true,false);
				if(bitmapPool.PushingElf == null)
					bitmapPool.PushingElf = new AnimatedSprite(bitmapPool.PushingElfSprite.Bitmap, 0, 0,bitmapPool.Ratio,20, 3,false,true,true);
				else
					bitmapPool.PushingElf.mBitmapSprite = bitmapPool.PushingElfSprite.Bitmap;
			}
			bitmapPool.TitleImage = handleLoadAndUnloadImage(mWallpaperSettings.IsEnableTitle, bitmapPool.TitleImage, R.drawable.title1, true, true);

			if(mWallpaperSettings.EnableDeers)
			{
				bitmapPool.DeerSprite = handleLoadAndUnloadImage(mWallpaperSettings.EnableDeers, bitmapPool.DeerSprite, mWallpaperSettings.IsNight ?R.drawable.deer_sprite : R.drawable.deer_sprite,true,false);
				if(bitmapPool.Deers == null)
				{
					bitmapPool.Deers = new ArrayList<AnimatedSprite>();
					AnimatedSprite deer;
					// Three deer share one bitmap. Each starts one frame later than the one before
					// it (offsets 0, 1, 2), so they do not animate in step.
					for(int i=0;i<3;i++)
					{
						deer = new AnimatedSprite(bitmapPool.DeerSprite.Bitmap, 0, 0,bitmapPool.Ratio,20, 3,false,true,true);
						deer.mCurrentFrame = deer.mCurrentFrame + i;
						bitmapPool.Deers.add(deer);
					}
				}
				else
				{
					// Existing deer are moved to the bitmap that may have just been reloaded, so
					// none of them keeps a recycled one.
					for(AnimatedSprite deer : bitmapPool.Deers)
						deer.mBitmapSprite = bitmapPool.DeerSprite.Bitmap;
				}
					
			}
		}

	
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			try
			{
				// All settings are read again whatever key changed. For keys that affect the
				// background, the background is reloaded first so Ratio and the night state are up
				// to date before loadBitmap scales the other images. Any exception, such as a
				// parse failure, leaves the earlier bitmaps and Scene state unchanged.
				updateSettings(sharedPreferences);
				if(key.equals("DayStatus") || key.equals("SkyIndex"))
				{
					loadBackgroundBitmap();			
					loadBitmap(BitmapPool.GetInstance());
				}
				else if(key.equals("BackgroundIndex"))
				{
					loadBackgroundBitmap();			
					loadBitmap(BitmapPool.GetInstance());
				}
				else
					loadBitmap(BitmapPool.GetInstance());
				
				// Lets the Scene react to new settings after the bitmaps it uses have been
				// swapped.
				if(scene != null)
					scene.onUpdatePreferences();
	
			}catch(Exception e)
			{
				
			}
			
		}
	}

	/**
	 * Gets the WindowManager that getDisplaySize uses to read the screen size.
	 */
	public WindowManager getWindowManager() {
		return (WindowManager)getSystemService(WINDOW_SERVICE);
	}

}
