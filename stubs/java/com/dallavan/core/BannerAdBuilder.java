// Stand-in for the maker's ad library (com.dallavan.core): the same banner stand-in under its other entry point.
package com.dallavan.core;

import android.content.Context;
import android.view.ViewGroup;

public class BannerAdBuilder {
    public static BannerAdLoader with(Context context, ViewGroup container) {
        return BannerAdLoader.create(context, container);
    }
}
