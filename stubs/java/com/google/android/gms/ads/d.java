// Stand-in for the Google Mobile Ads SDK's banner size class (obfuscated as d); c is the standard banner.
package com.google.android.gms.ads;

public final class d {
    public static final d c = new d();
}
