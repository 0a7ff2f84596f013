// Stand-in for the Google Mobile Ads service, which is not rebuilt here (see README): it never
// delivers an ad.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	public static void initialize(Context context, String applicationId) {
	}
}
