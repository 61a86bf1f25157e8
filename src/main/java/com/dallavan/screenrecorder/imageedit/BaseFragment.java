/*
 * Abstract base fragment that keeps the Context passed to onAttach and returns it from getContext,
 * falling back to the framework's value until one is cached. After the view is created it calls
 * the subclass hook initViews, so subclasses set up their views there.
 */
package com.dallavan.screenrecorder.imageedit;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

public abstract class BaseFragment extends Fragment {
    protected Context context = null;

    @Override
    public Context getContext() {
        if (context != null) {
            return context;
        } else {
            return super.getContext();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    /**
     * This works only while a view exists; before onCreateView or after onDestroyView, getView()
     * is null and this call throws.
     */
    public View findView(int id) {
        return getView().findViewById(id);
    }

    protected abstract void initViews();
}
