/*
 * Supplies the home screen pager with HomeFlowFragment pages, each told which feed to load through
 * a "load_url" argument chosen by the page position. The page count and the titles both come from
 * the two-entry titles array. Fragments are remembered through weak references keyed by position,
 * so getCachedFragment can return a live page without keeping it from being garbage collected.
 */
package im.weshine.stickers.ui.adapter.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;

import im.weshine.stickers.api.ApiConfig;
import im.weshine.stickers.ui.fragment.BaseFragment;
import im.weshine.stickers.ui.fragment.home.HomeFlowFragment;

import java.lang.ref.WeakReference;

public class FlowPagerAdapter extends FragmentPagerAdapter {
    /**
     * Its length sets getCount, so pages exist only for positions 0 and 1.
     */
    private String[] titles = new String[]{"关注", "推荐"};
    private SparseArray<WeakReference<BaseFragment>> fragmentCache;

    public FlowPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // position must lie within titles, or this throws ArrayIndexOutOfBoundsException.
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        // The cache is created on the first call to getItem.
        if (fragmentCache == null) {
            fragmentCache = new SparseArray<>();
        }
        WeakReference<BaseFragment> weakReference = fragmentCache.get(position);
        // A page that is still alive is returned as is, so its state is kept instead of building a
        // new fragment.
        if (weakReference != null) {
            Fragment f = weakReference.get();
            if (f != null) return f;
        }

        HomeFlowFragment fragment;
        Bundle bundle = new Bundle();
        // Each position chooses its feed address; positions 2 to 4 have their own, and any other
        // position gets the video list under ApiConfig's base URL.
        switch (position) {
            case 0: {
                //关注
                fragment = new HomeFlowFragment();
                bundle.putString("load_url", "https://feed.example/flow/follow");
                break;
            }
            case 1: {
                //推荐
                fragment = new HomeFlowFragment();
                bundle.putString("load_url", "https://feed.example/flow/recommend");
                break;
            }
            case 2: {
                fragment = new HomeFlowFragment();
                bundle.putString("load_url", "https://feed.example/flow/emoji");
                break;
            }
            case 3: {
                fragment = new HomeFlowFragment();
                bundle.putString("load_url", "https://feed.example/flow/jiong");
                break;
            }
            case 4: {
                fragment = new HomeFlowFragment();
                bundle.putString("load_url", "https://feed.example/flow/suit");
                break;
            }
            default: {
                fragment = new HomeFlowFragment();
                bundle.putString("load_url", ApiConfig.getBaseUrl() + "/video/list");
                break;
            }
        }
        // The arguments are set before the fragment is returned, which the FragmentManager needs
        // before it adds the fragment.
        fragment.setArguments(bundle);
        // Replaces any reference left from an earlier fragment at this position.
        fragmentCache.put(position, new WeakReference<BaseFragment>(fragment));
        return fragment;
    }

    public BaseFragment getCachedFragment(int position) {
        // Returns null if getItem has not run for this position or if the fragment has since been
        // collected.
        return fragmentCache != null && fragmentCache.get(position) != null ? fragmentCache.get(position).get() : null;
    }

    @Override
    public int getCount() {
        return titles.length;
    }
}
