/*
 * Stand-in for the Google Mobile Ads SDK's AdView, which no registry here serves. It loads no ads
 * and reaches no network: it shows a plain labelled bar where the banner would be.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView
{
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
	}

	public void loadAd(AdRequest request)
	{
	}
}
