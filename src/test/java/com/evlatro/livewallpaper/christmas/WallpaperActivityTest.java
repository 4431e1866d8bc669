/*
 * Drives the launcher screen on a display 960 px high: layout sizes scaled from the design, the
 * set-wallpaper button's fallbacks, the store, share and feedback links, and the toasts shown when
 * no activity can open an intent. Clicks are read back through Robolectric's queue of started
 * intents.
 */
package com.evlatro.livewallpaper.christmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WallpaperActivityTest
{
	/**
	 * JUnit builds a new instance per test, so each test gets a freshly set-up activity.
	 */
	private final WallpaperActivity mActivity = Robolectric.buildActivity(WallpaperActivity.class).setup().get();

	private Intent click(int id)
	{
		mActivity.findViewById(id).performClick();
		// Null when the click started nothing, such as when startActivity failed.
		return shadowOf(mActivity).getNextStartedActivity();
	}

	/** Makes startActivity fail for every intent but the given actions, as on a bare device. */
	private void onlyHandle(String... actions)
	{
		// With this on, startActivity throws ActivityNotFoundException for any intent that no
		// registered activity resolves.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (String action : actions)
		{
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = "android";
			info.activityInfo.name = action;
			// Calls add up: an action registered by an earlier call keeps resolving.
			shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
		}
	}

	@Test
	public void screenOpensSizedToTheDisplay()
	{
		// The display is 960 px high: half the 1920 design size, so the 150 px icon is drawn at 75.
		int[] icons = { R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5, R.id.item6, R.id.item7,
				R.id.item8, R.id.item9, R.id.item10 };
		for (int id : icons)
		{
			ViewGroup.LayoutParams params = mActivity.findViewById(id).getLayoutParams();
			assertEquals(75, params.width);
			assertEquals(75, params.height);
		}
		assertEquals(100, mActivity.findViewById(R.id.paid_version).getLayoutParams().height);
		assertEquals(150, mActivity.findViewById(R.id.fbShareButton).getLayoutParams().width);
		assertTrue(mActivity.findViewById(R.id.WallAdView1) instanceof AdView);
		assertEquals("Send Feedback: feedback@apps.example", ((TextView) mActivity.findViewById(R.id.email)).getText().toString());
	}

	@Test
	public void setWallpaperOpensThePreviewOfThisWallpaperAndCloses()
	{
		Intent intent = click(R.id.btn_set_wallpaper);
		assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", intent.getAction());
		assertEquals(new ComponentName(mActivity, Wallpaper.class),
				intent.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT"));
		// The screen closes itself once the preview intent is sent.
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void setWallpaperFallsBackToTheChooserThenToThePicker()
	{
		onlyHandle("android.intent.action.SET_WALLPAPER");
		// Neither the live-wallpaper preview nor the chooser resolves, so the button ends on the
		// plain picker.
		assertEquals("android.intent.action.SET_WALLPAPER", click(R.id.btn_set_wallpaper).getAction());
		onlyHandle("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
		// SET_WALLPAPER still resolves from the call before, so this shows the chooser is tried
		// ahead of the picker.
		assertEquals("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER", click(R.id.btn_set_wallpaper).getAction());
	}

	@Test
	public void iconsOpenTheirStorePageOrToastTheError()
	{
		Intent intent = click(R.id.item1);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.example.applications.lighting", intent.getDataString());

		onlyHandle();
		// No action resolves now, so the click starts nothing and the screen toasts an error text
		// naming the view action.
		assertNull(click(R.id.paid_version));
		assertTrue(ShadowToast.getTextOfLatestToast().contains(Intent.ACTION_VIEW));
	}

	@Test
	public void shareHandsThePostToFacebookThenToastsWaiting()
	{
		Uri page = click(R.id.fbShareButton).getData();
		assertEquals("www.facebook.com", page.getHost());
		assertEquals("https://play.google.com/store/apps/details?id=com.example.livewallpaper.christmas", page.getQueryParameter("u"));
		assertEquals("Christmas live wallpaper 2015", page.getQueryParameter("title"));
		assertEquals("Merry christmas", page.getQueryParameter("description"));
		assertTrue(page.getQueryParameter("picture").endsWith("lwp_fb.png"));
		// The waiting toast comes only after the share page was started.
		assertEquals(mActivity.getString(R.string.waiting), ShadowToast.getTextOfLatestToast());

		// Nothing can open the page: no waiting toast.
		ShadowToast.reset();
		onlyHandle();
		click(R.id.fbShareButton);
		// The failed start ends the click without any toast.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void feedbackAndLinkTextsOpenMailAndTheDeveloperPage()
	{
		String[] expected = { "mailto:feedback@apps.example", "https://play.google.com/store/apps/developer?id=Example+Studio" };
		int[] ids = { R.id.email, R.id.link };
		for (int i = 0; i < ids.length; i++)
		{
			TextView text = (TextView) mActivity.findViewById(ids[i]);
			assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
			((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)[0].onClick(text);
			assertEquals(expected[i], shadowOf(mActivity).getNextStartedActivity().getDataString());
		}
	}
}
