/*
 * Runs the app's home screen: a three-tab ViewPager for videos, screenshots and settings, with a
 * title that follows the selected tab, a rate button, an ads button and a banner. onViewCreated
 * calls init, which wires the views and pager, preloads a full-screen ad and loads the banner. Tab
 * changes go through the TabLayout listener. The tab being left, and the newly selected tab when
 * it is one of the first two, pass through handleBack. handleBack clears selection or wait state
 * on the videos or screenshots page, which it gets from the pager adapter's cache.
 */
package com.dallavan.screenrecorder.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.dallavan.core.AdLoader;
import com.dallavan.core.BannerAdLoader;
import com.dallavan.core.CrsDialogFragment;
import com.dallavan.screenrecorder.imageedit.BaseFragment;
import com.google.android.gms.ads.AdSize;

import java.util.HashMap;

public class HomeFragment extends BaseFragment {
    private static final int DEFAULT_TAB = 1;
    private static final String FLOATING_TAG = "FloatingViewControl";
    private TabLayout tabLayout;
    private ViewPager viewPager;

    private TextView titleText;
    private ImageView adsButton;
    private ImageView rateButton;
    private FrameLayout bannerContainer;

    /**
     * getFragment reads pages through this adapter, so it is null until setupPager runs inside
     * setupViews.
     */
    public HomeFragment.HomePagerAdapter pagerAdapter;
    private AdLoader fullAd = null;

    /**
     * Indexed by tab position, in the same order as the adapter's pages: videos, screenshots,
     * settings.
     */
    private int[] tabIcons = {
            R.drawable.icon_tab_video,
            R.drawable.icon_tab_screenshot,
            R.drawable.icon_tab_setting
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_fragment_layout, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init();
    }

    /**
     * Positions 0 and 1 return the cached videos or screenshots instance. Position 2 returns a new
     * SettingsFragment, because the adapter does not cache that page.
     */
    public Fragment getFragment(int position) {
        return pagerAdapter.getItem(position);
    }

    @Override
    protected void initViews() {

    }

    /**
     * Runs from onViewCreated because setupViews and the banner lookup both depend on getView()
     * being non-null.
     */
    private void init() {
        setupViews();

        loadFullAd();

        bannerContainer = getView().findViewById(R.id.admob_banner);
        loadBanner(context, bannerContainer);
    }

    /**
     * The given view is cast to ViewGroup, so it must be one; a standard-size banner is loaded
     * into it.
     */
    public void loadBanner(Context context, View viewGroup) {
        BannerAdLoader.create(context,
                (ViewGroup) viewGroup)
                .setAdUnitId(context.getString(R.string.banner_ad_id))
                .setAdSize(AdSize.BANNER)
                .load();
    }

    /**
     * Auto-show is off, so the ad is only displayed when showFullAd is called from the ads button.
     */
    private void loadFullAd() {
        fullAd = AdLoader.create(context).setAutoShow(false).setAdUnitId(getString(R.string.full_ad_id));
        fullAd.load();
    }

    private void showFullAd() {
        if (fullAd != null) {
            fullAd.show();
        }
    }

    /**
     * Opens this app's store listing through the market scheme, with flags that keep it out of
     * history and open it as a separate task. If no app handles that scheme, the
     * ActivityNotFoundException branch opens the same listing as a web address.
     */
    private void openStore(Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    private void setupViews() {
        viewPager = getView().findViewById(R.id.viewpager);
        tabLayout = getView().findViewById(R.id.tabs);
        titleText = getView().findViewById(R.id.text_content);
        adsButton = getView().findViewById(R.id.ads_btn);
        // The dialog is shown first, then the preloaded full-screen ad on top of it.
        adsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CrsDialogFragment().show(getActivity().getSupportFragmentManager(), "CrsDialogFragment");

                showFullAd();
            }
        });

        rateButton = getView().findViewById(R.id.rate_btn);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStore(context);
            }
        });

        // The adapter must be set before setupWithViewPager, which creates one tab per page.
        // setupTabIcons then relies on those three tabs existing, since getTabAt would return null
        // otherwise.
        setupPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // The position here is the tab being left, so that page drops its selection or
                // wait state before the user moves away.
                handleBack(tab.getPosition());
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                onTabChanged();
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        setupTabIcons();
    }

    /**
     * handleBack acts on the selected position, which here is the newly selected tab; the tab being
     * left had its selection cleared in onTabUnselected. The settings tab skips handleBack.
     */
    private void onTabChanged() {
        // A position outside 0 to 2 leaves the title unchanged.
        switch (tabLayout.getSelectedTabPosition()) {
            case 0:
                handleBack();
                titleText.setText(getString(R.string.all_video));
                break;
            case 1:
                handleBack();
                titleText.setText(getString(R.string.screen_short));
                break;
            case 2:
                titleText.setText(getString(R.string.setting));
                break;
        }
    }

    private void setupPager(ViewPager viewPager) {
        Log.d("Fragment ", "Taabbb");
        pagerAdapter = new HomeFragment.HomePagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // With three pages, a limit of 3 covers every other page, so all three pages stay alive
        // once created.
        viewPager.setOffscreenPageLimit(3);
    }

    private void setupTabIcons() {
        tabLayout.getTabAt(0).setIcon(tabIcons[0]);
        tabLayout.getTabAt(1).setIcon(tabIcons[1]);
        tabLayout.getTabAt(2).setIcon(tabIcons[2]);
    }

    /**
     * Applies the back handling to whichever tab is currently selected.
     */
    public void handleBack() {
        handleBack(tabLayout.getSelectedTabPosition());
    }

    /**
     * Position 0 clears the videos page's wait state and position 1 cancels the screenshot
     * selection. The instanceof checks skip any other fragment type, and the settings position
     * does nothing.
     */
    private void handleBack(int currentPos) {
        Log.d("onbackspress", "xxxxxxxxxxxxxxx");
        switch (currentPos) {
            case 0:
                Fragment videosFragment = getFragment(currentPos);
                if (videosFragment instanceof VideosFragment) {
                    ((VideosFragment) videosFragment).resetWaitState();
                }
                break;
            case 1:
                Fragment screenshotFragment = getFragment(currentPos);
                if (screenshotFragment instanceof ScreenshotFragment) {
                    ((ScreenshotFragment) screenshotFragment).cancelSelection();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The fragments map keeps the videos and screenshots instances by position, so repeated
     * getItem calls, including those from getFragment, return the same object.
     */
    class HomePagerAdapter extends FragmentPagerAdapter {
        private HashMap<Integer, Fragment> fragments;
        public static final int PAGE_COUNT = 3;
        public static final int PAGE_VIDEOS = 0;
        public static final int PAGE_SCREENSHOTS = 1;
        public static final int PAGE_SETTINGS = 2;

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new HashMap<>();
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case PAGE_VIDEOS:
                    if (fragments.get(position) == null) {
                        VideosFragment videosFragment = new VideosFragment();
                        fragments.put(position, videosFragment);
                    }
                    break;
                case PAGE_SCREENSHOTS:
                    if (fragments.get(position) == null) {
                        ScreenshotFragment screenshotFragment = new ScreenshotFragment();
                        fragments.put(position, screenshotFragment);
                    }
                    break;
                case PAGE_SETTINGS:
                    // Not stored in the map, so every call builds a new instance.
                    return new SettingsFragment();
            }
            // An unknown position has no map entry and returns null.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }
}
