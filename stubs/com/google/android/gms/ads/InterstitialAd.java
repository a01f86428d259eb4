// Stand-in for Google Mobile Ads' interstitial, which no registry here serves: loadAd makes it
// loaded, show logs the unit id and uses the ad up. No network is used and nothing is drawn.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd
{
	private String adUnitId;
	private boolean loaded;

	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest request)
	{
		loaded = true;
		Log.i("Ads", "interstitial loaded " + adUnitId);
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void show()
	{
		loaded = false;
		Log.i("Ads", "interstitial shown " + adUnitId);
	}
}
