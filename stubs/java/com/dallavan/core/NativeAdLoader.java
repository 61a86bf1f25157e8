// Stand-in for the maker's ad library (com.dallavan.core): a native ad loader that has no ad to show.
package com.dallavan.core;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAdLoader {
    public interface Listener {
        void onAdLoaded();

        void onAdFailed(int errorCode);
    }

    private Listener listener;

    public void load() {
        if (listener != null) listener.onAdFailed(3);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setContainer(FrameLayout container) {
            return this;
        }

        public Builder setLayout(int layoutId) {
            return this;
        }

        public Builder setAdUnitId(String id) {
            return this;
        }

        public NativeAdLoader build() {
            return new NativeAdLoader();
        }
    }
}
