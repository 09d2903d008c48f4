/*
 * Hosts the home screen as a pager with a HomeFragment tab and, when the "videosEnabled"
 * preference is "true", a second tab that loads a videos web page. The view is built once and kept
 * in rootView, so later onCreateView calls return the same hierarchy, listener and adapter. The
 * tab strip is the activity's shared "tabs" view, linked to the pager, and swiping between pages
 * is turned off. onResume and onPause set the tab strip's visibility and the toolbar height
 * according to videosShown. updateVideoTab rebuilds the adapter whenever the preference and
 * videosShown disagree.
 */
package com.garrivia.chineserecipes.categories;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrivia.chineserecipes.Activities.MainActivity;
import com.garrivia.chineserecipes.OtherFragments.TutorialWebFragment;
import com.garrivia.chineserecipes.R;
import com.garrivia.chineserecipes.utils.AppHelper;
import com.garrivia.chineserecipes.util.CustomViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TabbedFragment extends Fragment {
    View rootView;
    private TabLayout tabLayout;
    /**
     * Both heights are in pixels. In compact mode they are 56dp and 64dp, and otherwise both are
     * 64dp. At a density of 2.0 that gives 112 and 128 pixels.
     */
    float defaultHeight,toolbarHeight;

    private CustomViewPager viewPager;

    /**
     * Static, so every instance shares it. The page listener updates it, and it is reset to 0 when
     * a view is first built.
     */
    public static int currentPage = 0;

    /**
     * True exactly when the current adapter includes the VIDEOS page. It decides the tab strip's
     * visibility and the toolbar height.
     */
    public boolean videosShown = false;

    /**
     * Replaces the adapter with a new one built on the child fragment manager. HOME is always at
     * position 0, and VIDEOS is at position 1 only when a videos fragment is passed.
     */
    private void setupAdapter(Fragment homeFragment,Fragment videosFragment) {
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
        adapter.addFragment(homeFragment, "HOME");
        if(videosFragment != null) {
            adapter.addFragment(videosFragment, "VIDEOS");
        }
        viewPager.setAdapter(adapter);
    }

    /**
     * Does nothing before the pager has been created in onCreateView.
     */
    public void showHomeTab(){
        try {
            if(viewPager!=null){
                viewPager.setCurrentItem(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only while the fragment is visible and only on a mismatch. If videosShown is false and
     * the preference is "true", the videos tab is added and a snackbar is shown. If videosShown is
     * true and the preference is anything else, only HOME is kept. Matching states leave the
     * adapter as it is.
     */
    public void updateVideoTab(){
        try {
            if(isVisible()) {
                String videos = AppHelper.prefs.getString("videosEnabled", "false");
                if ((!videosShown && videos != null && videos.equals("true")) || (videosShown && videos != null && !videos.equals("true"))) {
                    Fragment homeFragment = new HomeFragment();
                    Fragment videosFragment = new TutorialWebFragment();
                    Bundle args = new Bundle();
                    // The host must be MainActivity, whose helper supplies the URL parameters.
                    // Otherwise the cast throws and the outer catch skips the rebuild.
                    String url = "http://videos.example/feed/videos.html?firstPass=1" + ((MainActivity) getActivity()).appHelper.getUrlParams();
                    args.putString("url", url);
                    args.putString("title", "Videos");
                    args.putBoolean("params", true);
                    args.putBoolean("video", true);
                    args.putBoolean("tabbed", true);
                    videosFragment.setArguments(args);
                    if ((videos != null && videos.equals("true"))) {
                        videosShown = true;
                        setupAdapter(homeFragment, videosFragment);
                        Snackbar.make(rootView, R.string.cooking_videos, Snackbar.LENGTH_LONG).show();
                    } else {
                        videosShown = false;
                        setupAdapter(homeFragment, null);

                    }
                    try {
                        if (videosShown) {
                            tabLayout.setVisibility(View.VISIBLE);
                        } else {
                            tabLayout.setVisibility(View.GONE);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Everything inside runs once per fragment instance, because later calls return the kept
        // rootView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.tabbed_fragment2, container, false);
            try {
                viewPager = (CustomViewPager) rootView.findViewById(R.id.viewpager);
                // The tab strip is looked up in the activity, not in this fragment's layout.
                tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);

                try {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    toolbarHeight = 56 * metrics.density;
                    defaultHeight = 64 * metrics.density;
                    if(!AppHelper.useCompactToolbar){
                        toolbarHeight = 64*metrics.density;
                        defaultHeight = 64*metrics.density;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    viewPager.setPagingEnabled(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Fragment homeFragment = new HomeFragment();
                Fragment videosFragment = new TutorialWebFragment();
                Bundle args = new Bundle();
                String url = "http://videos.example/feed/videos.html?firstPass=1" + ((MainActivity) getActivity()).appHelper.getUrlParams();
                args.putString("url", url);
                args.putString("title", "Videos");
                args.putBoolean("params", true);
                args.putBoolean("video", true);
                args.putBoolean("tabbed", true);
                videosFragment.setArguments(args);
                String videos = AppHelper.prefs.getString("videosEnabled", "false");

                // At creation the videos tab also needs a passing connectivity check.
                // updateVideoTab checks only the preference.
                if ((videos != null && videos.equals("true")) && AppHelper.isOnline(getContext(), true)) {
                    videosShown = true;
                    setupAdapter(homeFragment, videosFragment);
                }else {
                    videosShown = false;
                    setupAdapter(homeFragment, null);
                }
                // Builds one tab for each adapter page, using the titles given to addFragment.
                tabLayout.setupWithViewPager(viewPager);
                tabLayout.setTabTextColors(getResources().getColor(R.color.window_background_darker), getResources().getColor(R.color.white_cookbook));
                currentPage = 0;
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }
                    @Override
                    public void onPageSelected(int position) {
                        try {
                            currentPage = position;
                            Log.e("current", "" + currentPage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
                // Sometimes start on the videos tab
                try {
                    Random rand = new Random();
                    // nextInt(3) returns 0, 1 or 2, so n == 1 has a one-in-three chance. The jump
                    // to VIDEOS also needs openCount above 3 and the videos tab to be present.
                    int n = rand.nextInt(3);
                    if(AppHelper.openCount > 3) {
                        if (n == 1) {
                            if (videosShown) {
                                viewPager.setCurrentItem(1);
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rootView;
    }

    /**
     * Keeps pages and titles in parallel lists. A page's position is the order in which it was
     * added.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {


        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Hides the shared tab strip and sets the toolbar to toolbarHeight for the screens shown next.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            tabLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) ((MainActivity) getActivity()).toolbar
                    .getLayoutParams();
            params.height = (int)toolbarHeight;
            ((MainActivity) getActivity()).toolbar.setLayoutParams(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            ((MainActivity) getActivity()).toolbar.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).searchBar.setVisibility(View.VISIBLE);
            try {
                AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) ((MainActivity) getActivity()).toolbar
                        .getLayoutParams();
                // Without videos the toolbar uses defaultHeight, and with videos it uses
                // toolbarHeight. In compact mode at a density of 2.0 that is 128 pixels versus
                // 112.
                if(!videosShown) {
                    params.height = (int) defaultHeight;
                }else {
                    params.height = (int) toolbarHeight;
                }
                ((MainActivity) getActivity()).toolbar.setLayoutParams(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                ((MainActivity) getActivity()).searchBar.setHint(getString(R.string.search_hint));
                ((MainActivity) getActivity()).searchBar.setCursorVisible(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((MainActivity) getActivity()).navigationView.getMenu().findItem(R.id.nav_home).setChecked(true);
            try {
                // Tab strip visibility follows videosShown, the same rule updateVideoTab applies.
                if (videosShown) {
                    tabLayout.setVisibility(View.VISIBLE);
                } else {
                    tabLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                ((MainActivity) getActivity()).appBarLayout.setExpanded(true,false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
