/*
 * Keeps one shared interstitial ad in a static field and loads a banner ad into an activity's
 * layout. showFullScreenAd expects loadFullScreenAd to have run first. showFullScreenAdDelay
 * instead loads an ad when none exists yet. After each ad is shown, a new one is loaded so a later
 * call has a fresh ad to display.
 */
package com.belrorix.devos;

import android.app.Activity;
import android.os.Handler;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdManager
{

	public static final int numClickBeforeShowAd = 2;
	private static InterstitialAd interstitial;
	public static int numClick = 0;

	public static void loadFullScreenAd(Activity activity)
	{

		AdRequest adRequest = new AdRequest.Builder().addTestDevice("E33F3435DB566DFE887A307F3D362094").build();
		interstitial = new InterstitialAd(activity);
		interstitial.setAdUnitId(activity.getString(R.string.interstitial_ad_unit_id));
		interstitial.loadAd(adRequest);

	}

	public static void showFullScreenAd(Activity context)
	{

		if (interstitial.isLoaded())
		{
			interstitial.show();
			// The shown ad is replaced by a new instance and load, so the next show call has an ad
			// ready.
			loadFullScreenAd(context);
		}
	}

	public static void loadBannerAd(Activity activity)
	{
		AdView mAdView = (AdView) activity.findViewById(R.id.adView);
		final AdRequest adRequest = new AdRequest.Builder().addTestDevice("E33F3435DB566DFE887A307F3D362094").build();
		mAdView.loadAd(adRequest);
	}

	public static void showFullScreenAdDelay(final Activity context)
	{

		// The Handler posts to the calling thread's looper, so this must be called from a thread
		// that has one, such as the UI thread. The check runs 500 ms later.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (interstitial != null)
				{
					if (interstitial.isLoaded())
					{
						interstitial.show();
						loadFullScreenAd(context);
					}
				} else
				{
					loadFullScreenAd(context);
				}

			}
		}, 500L);

	}

}
