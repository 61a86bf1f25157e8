// Stand-in for the maker's start-up library (com.dallavan.core): a start screen without ads.
package com.dallavan.core;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public abstract class StartActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        onStartup();
    }

    protected void proceed() {
        startMainActivity();
        finish();
    }

    protected abstract String getAdId();

    protected abstract int getLayoutId();

    protected abstract void onStartup();

    protected abstract void startMainActivity();
}
