/*
 * Shows the wallpaper's preference screen from an XML resource, bound to the shared preferences
 * file named by Wallpaper.SHARED_PREFS_NAME, with an ad banner and a cancel button. The activity
 * registers itself as a preference change listener in onCreate and unregisters in onDestroy. Each
 * changed preference, and a press of cancel before the activity closes, calls the handler's
 * showInterstitial.
 */
package com.evlatro.livewallpaper.christmas;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.AdView;

public class WallpaperSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private WallpaperSettings mWallpaperSettings = new WallpaperSettings();
	private AdmobHandler mAdmobHandler1 = null;
	
	@Override
	protected void onCreate(Bundle icicle) {
		
		super.onCreate(icicle);
		// The file name must be set before addPreferencesFromResource so that the inflated
		// preferences read from and write to that file.
		getPreferenceManager().setSharedPreferencesName(Wallpaper.SHARED_PREFS_NAME);
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		addPreferencesFromResource(R.xml.wallpaper_settings);

		setContentView(R.layout.act_wallpaper_settings);

		mAdmobHandler1 = new AdmobHandler((AdView) findViewById(R.id.SettingAdView1), WallpaperSettingsActivity.this, false);

		setup();
	}
	
	private void setup()
	{
		Button cancelBtn = (Button) findViewById(R.id.button_cancelSettings);
		cancelBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mAdmobHandler1.showInterstitial();
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// The handler is assigned only after registration and preference inflation, so a change
		// reported before then skips the interstitial.
		if (mAdmobHandler1 != null)
		{
			mAdmobHandler1.showInterstitial();
		}
	}
}
