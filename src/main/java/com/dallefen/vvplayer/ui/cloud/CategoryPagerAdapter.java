package com.dallefen.vvplayer.ui.cloud;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * One page per CloudCategory; the category type decides which fragment the page shows.
 */
public class CategoryPagerAdapter extends FragmentPagerAdapter {

    private final Context mContext;
    private final List<CloudCategory> cloudCategories;
    private static String TAG="CategoryPagerAdapter";

    public CategoryPagerAdapter(Context context, FragmentManager fm, List<CloudCategory> cloudCategories) {
        super(fm);
        mContext = context;
        this.cloudCategories = cloudCategories;
    }

    @Override
    public Fragment getItem(int position) {
        Log.e(TAG, "getItem="+position);
        // type must be non-null. A type other than "index", "page" or "url" leaves fragment null,
        // and null is returned.
        Fragment fragment = null;
        CloudCategory cloudCategory=cloudCategories.get(position);
        if ( cloudCategory.type.equals("index") )
        { Fragment categoryIndexFragment = IndexPageFragment.newInstance(cloudCategory.title, cloudCategory.type); fragment = categoryIndexFragment; }
        else if ( cloudCategory.type.equals("page") )
        { WebPageFragment categoryPageFragment = new WebPageFragment(); fragment = categoryPageFragment; }
        else if ( cloudCategory.type.equals("url") )
        { PlayUrlFragment categoryUrlFragment = new PlayUrlFragment(); fragment = categoryUrlFragment; }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Log.e(TAG, "getPageTitle="+position);
        // The TabLayout uses this title as the tab label.
        String title = cloudCategories.get(position).title;
        return title;
    }

    @Override
    public int getCount() {
        int count = cloudCategories.size();
        return count;
    }
}
