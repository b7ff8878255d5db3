/*
 * Supplies one tab page per CloudCategory, choosing the fragment class from the category's type
 * string and using its title as the tab label. FragmentPagerAdapter calls getItem only when no
 * fragment already exists for a position.
 */
package com.dallefen.vvplayer.ui.cloud;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class CategoryPagerAdapter extends FragmentPagerAdapter {

    private final Context mContext;
    private final List<CloudCategory> cloudCategories;
    private static String TAG="CategoryPagerAdapter";

    public CategoryPagerAdapter(Context context, FragmentManager fm, List<CloudCategory> cloudCategories) {
        super(fm);
        mContext = context;
        this.cloudCategories = cloudCategories;
    }

    /**
     * "index" builds an IndexPageFragment with the title and type; "page" and "url" build
     * fragments with no arguments. Any other type returns null, and a null type throws at equals.
     */
    @Override
    public Fragment getItem(int position) {
        Log.e(TAG, "getItem="+position);
        Fragment fragment = null;
        CloudCategory cloudCategory=cloudCategories.get(position);
        if ( cloudCategory.type.equals("index") )
            fragment = IndexPageFragment.newInstance(cloudCategory.title, cloudCategory.type);
        else if ( cloudCategory.type.equals("page") )
            fragment = new WebPageFragment();
        else if ( cloudCategory.type.equals("url") )
            fragment = new PlayUrlFragment();

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Log.e(TAG, "getPageTitle="+position);
        return cloudCategories.get(position).title;
    }

    @Override
    public int getCount() {
        return cloudCategories.size();
    }
}
