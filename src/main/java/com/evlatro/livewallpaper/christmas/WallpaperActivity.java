/*
 * Shows the launcher screen: a set-wallpaper button, an ad banner, ten promotional icons and an
 * upgrade icon that open store pages, feedback and developer links, and a share button. Icon and
 * button sizes are scaled from their bitmap sizes by the display's longer side divided by 1920.
 * Pressing the set-wallpaper button shows an interstitial, then tries progressively more generic
 * system wallpaper intents, and finally closes the activity.
 */
package com.evlatro.livewallpaper.christmas;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

public class WallpaperActivity extends Activity
{
	private Button setWallpaperButton;
	/**
	 * Created in onCreate and used by setWallpaper to show an interstitial before the picker
	 * opens.
	 */
	private AdmobHandler mAdmobHandler = null;

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.act_wallpaper);

		setWallpaperButton = (Button) findViewById(R.id.btn_set_wallpaper);
		setWallpaperButton.setOnClickListener(setWallpaperListener);
		
		mAdmobHandler = new AdmobHandler((AdView)this.findViewById(R.id.WallAdView1), WallpaperActivity.this, false);
		
		// The ratio uses the longer side, so both 1080x1920 and 1920x1080 give 1.0, while 720x1280
		// gives about 0.667.
		Point size = getDisplaySize();
		float ratio;
		if(size.x > size.y)
		{
			ratio = size.x / 1920F;
		} 
		else
		{
			ratio = size.y / 1920F;
		}
		
		// One decoded bitmap is read only for its dimensions and shared by all ten icons; it is
		// recycled once the last size has been read.
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_iwish);
		
		ImageView imgIcon1 = (ImageView) findViewById(R.id.item1);
		// Layout params are edited in place before the first layout pass, so the new size applies
		// when the view is first laid out.
		imgIcon1.getLayoutParams().width = (int) (bmp.getWidth() * ratio);
		imgIcon1.getLayoutParams().height = (int) (bmp.getHeight() * ratio);
		// Each icon opens its own store page through linkToGooglePlay, which reports any failure
		// in a toast.
		imgIcon1.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				String url = "https://play.google.com/store/apps/details?id=com.example.applications.lighting";
				linkToGooglePlay(url);
			}
		});

		ImageView imgIcon2 = (ImageView) findViewById(R.id.item2);
		imgIcon2.getLayoutParams().width = (int) (bmp.getWidth() * ratio);
		imgIcon2.getLayoutParams().height = (int) (bmp.getHeight() * ratio);
		imgIcon2.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				String url = "https://play.google.com/store/apps/details?id=com.example.games.luckydraw";
				linkToGooglePlay(url);
			}
		});

		ImageView imgIcon3 = (ImageView) findViewById(R.id.item3);
		imgIcon3.getLayoutParams().width = (int) (bmp.getWidth() * ratio);
		imgIcon3.getLayoutParams().height = (int) (bmp.getHeight() * ratio);
		imgIcon3.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				String url = "https://play.google.com/store/apps/details?id=com.example.livewallpaper.halloween";
				linkToGooglePlay(url);
			}
		});

		ImageView imgIcon4 = (ImageView) findViewById(R.id.item4);
		imgIcon4.getLayoutParams().width = (int) (bmp.getWidth() * ratio);
		imgIcon4.getLayoutParams().height = (int) (bmp.getHeight() * ratio);
		imgIcon4.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				String url = "https://play.google.com/store/apps/details?id=com.example.tools.Pinwheel";
				linkToGooglePlay(url);
			}
		});

		ImageView imgIcon5 = (ImageView) findViewById(R.id.item5);
		imgIcon5.getLayoutParams().width = (int) (bmp.getWidth() * ratio);
		imgIcon5.getLayoutParams().height = (int) (bmp.getHeight() * ratio);
		imgIcon5.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				String url = "https://play.google.com/store/apps/details?id=com.example.games.lantern";
				linkToGooglePlay(url);
			}
		});

		ImageView imgIcon6 = (ImageView) findViewById(R.id.item6);
		imgIcon6.getLayoutParams().width = (int) (bmp.getWidth() * ratio);
		imgIcon6.getLayoutParams().height = (int) (bmp.getHeight() * ratio);
		imgIcon6.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				String url = "https://play.google.com/store/apps/details?id=com.example.livewallpaper.easter";
				linkToGooglePlay(url);
			}
		});

		ImageView imgIcon7 = (ImageView) findViewById(R.id.item7);
		imgIcon7.getLayoutParams().width = (int) (bmp.getWidth() * ratio);
		imgIcon7.getLayoutParams().height = (int) (bmp.getHeight() * ratio);
		imgIcon7.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				String url = "https://play.google.com/store/apps/details?id=com.example.livewallpaper.ink";
				linkToGooglePlay(url);
			}
		});

		ImageView imgIcon8 = (ImageView) findViewById(R.id.item8);
		imgIcon8.getLayoutParams().width = (int) (bmp.getWidth() * ratio);
		imgIcon8.getLayoutParams().height = (int) (bmp.getHeight() * ratio);
		imgIcon8.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				String url = "https://play.google.com/store/apps/details?id=com.example.widget.bloodbagbattery";
				linkToGooglePlay(url);
			}
		});

		ImageView imgIcon9 = (ImageView) findViewById(R.id.item9);
		imgIcon9.getLayoutParams().width = (int) (bmp.getWidth() * ratio);
		imgIcon9.getLayoutParams().height = (int) (bmp.getHeight() * ratio);
		imgIcon9.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				String url = "https://play.google.com/store/apps/details?id=com.example.livewallpaper.ocean";
				linkToGooglePlay(url);
			}
		});

		ImageView imgIcon10 = (ImageView) findViewById(R.id.item10);
		imgIcon10.getLayoutParams().width = (int) (bmp.getWidth() * ratio);
		imgIcon10.getLayoutParams().height = (int) (bmp.getHeight() * ratio);
		imgIcon10.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				String url = "https://play.google.com/store/apps/details?id=com.example.widget.santaclockwidget";
				linkToGooglePlay(url);
			}
		});

		bmp.recycle();

		/* Feedback by email */
		try
		{
			TextView tv = (TextView) findViewById(R.id.email);
			tv.setText(Html
					.fromHtml("<a href=\"mailto:feedback@apps.example\">Send Feedback: feedback@apps.example</a>"));
			// LinkMovementMethod makes the anchor in the HTML text clickable and routes the mailto
			// or web link to the system.
			tv.setMovementMethod(LinkMovementMethod.getInstance());

			TextView text2 = (TextView) findViewById(R.id.link);
			text2.setText(Html
					.fromHtml("<a href=\"https://play.google.com/store/apps/developer?id=Example+Studio\">My projects on Google Play</a>"));
			text2.setMovementMethod(LinkMovementMethod.getInstance());
		}
		catch (Exception ex)
		{
		}

		ImageView upgrade = (ImageView) findViewById(R.id.paid_version);
		// The upgrade icon is square at 200*ratio, about 133 px when the ratio is 0.667.
		upgrade.getLayoutParams().width = (int) (200 * ratio);
		upgrade.getLayoutParams().height = upgrade.getLayoutParams().width;
		upgrade.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				String url = "https://play.google.com/store/apps/details?id=com.example.livewallpaper.christmasPro";
				linkToGooglePlay(url);
			}
		});
		
		
		// The share button is sized from this bitmap the same way as the icons, and the bitmap is
		// recycled right after.
		Bitmap bmpFbBtn = BitmapFactory.decodeResource(getResources(), R.drawable.fb_btn1);
		Button buttonFb = (Button) findViewById(R.id.fbShareButton);
		buttonFb.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				shareToFb();
			}
		});
		buttonFb.getLayoutParams().width = (int) (bmpFbBtn.getWidth() * ratio);
		buttonFb.getLayoutParams().height = (int) (bmpFbBtn.getHeight() * ratio);
		bmpFbBtn.recycle();
	}
	
	private Point getDisplaySize()
	{
		// getSize is tried first, and if that method is missing on the running platform, the older
		// getWidth and getHeight fill the point instead.
		Point size = new Point();
		Display display = getWindowManager().getDefaultDisplay();
		try
		{
			display.getSize(size);
		}
		catch (NoSuchMethodError e)
		{
			size.x = display.getWidth();
			size.y = display.getHeight();
		}
		return size;
	}
	
	protected void shareToFb()
	{
		try
		{

			// The waiting toast appears only if postStatusUpdate returns without throwing; any
			// exception is swallowed silently.
			FacebookShareLib fb = new FacebookShareLib(
					WallpaperActivity.this);
			fb.postStatusUpdate("Christmas live wallpaper 2015", "Merry christmas",
					"https://play.google.com/store/apps/details?id=com.example.livewallpaper.christmas",
					"https://sites.google.com/site/examplestudio/android-apps/christmas-live-wallpaper-2015/lwp_fb.png");
			Toast.makeText(WallpaperActivity.this,
					getResources().getString(R.string.waiting), Toast.LENGTH_LONG).show();

		}
		catch (Exception ex)
		{
		}
	}
	
	protected void linkToGooglePlay(String URL)
	{
		try
		{
			// If no installed app handles the URL, startActivity throws, and the exception message
			// is shown as a toast.
			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			myIntent.setData(Uri.parse(URL));
			startActivity(myIntent);
		}
		catch (Exception ex)
		{
			Toast.makeText(WallpaperActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The activity finishes after setWallpaper returns, whichever intent was launched.
	 */
	private OnClickListener setWallpaperListener = new OnClickListener() {

		public void onClick(View v) {
			setWallpaper();
			finish();
		}
	};
	
	private void setWallpaper()
	{
		try
		{
			// If the interstitial call throws, control skips the direct preview and goes straight
			// to the chooser fallback.
			mAdmobHandler.showInterstitial();
			ComponentName component = new ComponentName(this, Wallpaper.class);
			// This action, with the component extra, opens the system preview for this app's
			// Wallpaper service directly.
			Intent intent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
			intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", component);
			startActivity(intent);
		}
		catch (Exception ex)
		{
			try
			{
				ComponentName component = new ComponentName(this, Wallpaper.class);
				// Fallback: the generic live-wallpaper chooser, which lists every live wallpaper
				// instead of preselecting this one.
				Intent intent = new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
				startActivity(intent);
			}
			catch (Exception e)
			{
				// Last resort: the plain wallpaper picker; an exception here is not caught and
				// propagates out of the click handler.
				Intent intent = new Intent("android.intent.action.SET_WALLPAPER");
				startActivity(intent);
			}
		}
	}
}
