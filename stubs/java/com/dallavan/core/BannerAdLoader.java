// Stand-in for the maker's ad library (com.dallavan.core): a banner loader that shows nothing.
package com.dallavan.core;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;

public class BannerAdLoader {
    public static BannerAdLoader create(Context context, ViewGroup container) {
        return new BannerAdLoader();
    }

    public BannerAdLoader setAdUnitId(String id) {
        return this;
    }

    public BannerAdLoader setAdSize(AdSize size) {
        return this;
    }

    public void load() {
    }
}
