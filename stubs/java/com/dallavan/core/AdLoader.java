// Stand-in for the maker's ad library (com.dallavan.core): an interstitial loader that shows nothing.
package com.dallavan.core;

import android.content.Context;

public class AdLoader {
    public AdLoader(Context context) {
    }

    public static AdLoader with(Context context) {
        return new AdLoader(context);
    }

    public static AdLoader create(Context context) {
        return new AdLoader(context);
    }

    public static AdLoader builder(Context context) {
        return new AdLoader(context);
    }

    public AdLoader setAutoShow(boolean autoShow) {
        return this;
    }

    public AdLoader setAdUnitId(String id) {
        return this;
    }

    public AdLoader setAdId(String id) {
        return this;
    }

    public AdLoader build(String id) {
        return this;
    }

    public void load() {
    }

    public void show() {
    }
}
