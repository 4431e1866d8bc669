package com.evlatro.livewallpaper.christmas;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a post to Facebook's web share page; no Facebook SDK and no sign-in.
 */
public class FacebookShareLib
{
	private Activity mActivity;

	public FacebookShareLib(Activity activity)
	{
		mActivity = activity;
	}

	/**
	 * Throws ActivityNotFoundException when nothing can open the share page.
	 */
	public void postStatusUpdate(String name, String caption, String link, String picture)
	{
		Uri uri = Uri.parse("https://www.facebook.com/sharer/sharer.php").buildUpon()
				.appendQueryParameter("u", link)
				.appendQueryParameter("title", name)
				.appendQueryParameter("description", caption)
				.appendQueryParameter("picture", picture)
				.build();
		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
}
