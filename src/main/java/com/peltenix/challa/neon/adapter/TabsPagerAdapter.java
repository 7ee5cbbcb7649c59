/*
 * Supplies a two-page pager made of a stock page and an album page, keyed by the names in
 * tabNames. getPageTitle and getItem both map a position to a name and switch on it, and a
 * position past the end falls back to index 0.
 */
package com.peltenix.challa.neon.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.album.AlbumFragment;
import com.peltenix.challa.neon.album.StockFragment;

public class TabsPagerAdapter extends FragmentPagerAdapter {

    private Context context;

    private static final String[] tabNames = { "Stocks", "MyAlbums" };

    private int tabCount = tabNames.length;

    public TabsPagerAdapter(FragmentManager fm, Context context) {

        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen is moved to the
        // resumed state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
    }

    @Override
    public int getCount() {

        return tabCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // For example, position 5 with two tabs reads tabNames[0] and returns the stocks title.
        String tabName = tabNames[position >= tabCount ? 0 : position];
        String tabTitle;
        switch (tabName) {
            case "Stocks":
                tabTitle = context.getResources().getString(R.string.tab_stocks);
                break;
            case "MyAlbums":
            // The default shares the albums branch, so any name not matched gets the album title.
            default:
                tabTitle = context.getResources().getString(R.string.tab_my_albums);
                break;
        }
        return tabTitle;
    }

    @Override
    public Fragment getItem(int position) {

        String tabName = tabNames[position >= tabCount ? 0 : position];
        Fragment fragment;
        switch (tabName) {
            case "Stocks":
                // A new fragment is built on each call; FragmentPagerAdapter calls getItem only
                // when it holds no fragment for that page.
                fragment = new StockFragment();
                break;
            case "MyAlbums":
            default:
                fragment = new AlbumFragment();
                break;
        }
        return fragment;
    }
}
