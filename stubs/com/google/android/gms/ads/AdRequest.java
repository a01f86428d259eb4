// Stand-in for Google Mobile Ads' AdRequest, which no registry here serves: a request that holds
// nothing, with only the members AdManager calls. No network is used.
package com.google.android.gms.ads;

public class AdRequest
{
	public static class Builder
	{
		public Builder addTestDevice(String deviceId)
		{
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
