package com.evlatro.livewallpaper.christmas;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Loads a banner into the given view and keeps one interstitial loaded. With isShowWhenLoaded the
 * interstitial shows as soon as it has loaded; otherwise showInterstitial() shows it.
 */
public class AdmobHandler
{
	private InterstitialAd mInterstitialAd;
	private boolean mIsShowWhenLoaded;

	public AdmobHandler(AdView adView, Activity activity, boolean isShowWhenLoaded)
	{
		mIsShowWhenLoaded = isShowWhenLoaded;
		adView.loadAd(new AdRequest.Builder().build());

		mInterstitialAd = new InterstitialAd(activity);
		mInterstitialAd.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				if (mIsShowWhenLoaded)
					mInterstitialAd.show();
			}
		});
		mInterstitialAd.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * Shows the interstitial when one is loaded, and loads the next.
	 */
	public void showInterstitial()
	{
		if (mInterstitialAd.isLoaded())
			mInterstitialAd.show();
		mInterstitialAd.loadAd(new AdRequest.Builder().build());
	}
}
