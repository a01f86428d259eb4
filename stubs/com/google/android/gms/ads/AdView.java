// Stand-in for Google Mobile Ads' banner view, which no registry here serves: the layout inflates
// it as a plain box and loadAd only logs the load. No network is used.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View
{
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void loadAd(AdRequest request)
	{
		Log.i("Ads", "banner loaded");
	}
}
