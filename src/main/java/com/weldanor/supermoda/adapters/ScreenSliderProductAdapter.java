package com.weldanor.supermoda.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.weldanor.supermoda.fragments.ScreenSlideProductFragment;
import com.weldanor.supermoda.model.SearchResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter to show products with a swipe effect.
 */
public class ScreenSliderProductAdapter extends FragmentStatePagerAdapter {
    /**
     * Fragments are created lazily by getItem, or restored with the pager's state; this map holds
     * only the pages the pager currently keeps alive, keyed by position.
     */
    private String currency;
    private List<SearchResult> productsList;
    private Map<Integer, Fragment> mPageReferenceMap = new HashMap<>();

    public ScreenSliderProductAdapter(FragmentManager fm, List<SearchResult> productsList, String currency) {
        super(fm);
        this.productsList = productsList;
        this.currency = currency;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = ScreenSlideProductFragment.create(position, productsList.get(position), currency);
        // Recorded so getFragment can reach the live page without going through the
        // FragmentManager.
        mPageReferenceMap.put(position, fragment);
        return fragment;
    }

    /**
     * Pages restored from the saved state are not built by getItem, so they are recorded here.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mPageReferenceMap.put(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return productsList.size();
    }

    // Use to delete the fragment reference in the Map
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Keeps the map in step with the pager, so a destroyed page is no longer returned by
        // getFragment.
        mPageReferenceMap.remove(position);
    }

    /**
     * Returns null for a position whose page has not been created yet or has already been
     * destroyed.
     */
    public ScreenSlideProductFragment getFragment(int key) {
        return (ScreenSlideProductFragment) mPageReferenceMap.get(key);
    }
}
