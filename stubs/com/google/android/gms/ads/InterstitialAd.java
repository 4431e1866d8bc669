/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd, which no registry here serves. It loads
 * no ads and reaches no network, so it is never loaded and never shows.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd
{
	public InterstitialAd(Context context)
	{
	}

	public void setAdListener(AdListener listener)
	{
	}

	public void loadAd(AdRequest request)
	{
	}

	public boolean isLoaded()
	{
		return false;
	}

	public void show()
	{
	}
}
