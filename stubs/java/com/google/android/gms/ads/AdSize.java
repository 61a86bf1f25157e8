// Stand-in for the Google Mobile Ads SDK's banner size class; BANNER is the standard banner.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();
}
