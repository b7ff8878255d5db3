/*
 * Builds the cloud screen as a tab strip over a ViewPager. It gets a view model scoped to this
 * fragment, inflates the layout, and rebuilds the pager adapter and tabs whenever the category
 * list LiveData emits. Both observers are bound to the view's lifecycle, so they stop when the
 * view is destroyed.
 */
package com.dallefen.vvplayer.ui.cloud;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dallefen.vvplayer.R;

import java.util.List;

public class CloudFragment extends Fragment {

    private CloudViewModel cloudViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // ViewModelProviders.of(this) keeps the same CloudViewModel for this fragment across
        // configuration changes, so the category list is not rebuilt.
        cloudViewModel =
                ViewModelProviders.of(this).get(CloudViewModel.class);
        View root = inflater.inflate(R.layout.fragment_cloud, container, false);
        // The text value is observed but ignored.
        cloudViewModel.getText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
            }
        });
        // LiveData hands its current value to a new observer once the view is started, so the
        // three tabs are built right after the view is created without any extra call.
        cloudViewModel.getCategories().observe(getViewLifecycleOwner(), new Observer<List<CloudCategory>>() {
            @Override
            public void onChanged(List<CloudCategory> cloudCategories) {
                initTabs(root, cloudCategories);
            }
        });
        return root;
    }

    /**
     * Uses the child fragment manager because the pages live inside this fragment. Each call
     * installs a new adapter, and setupWithViewPager rebuilds the tabs from the adapter's page
     * titles.
     */
    public void initTabs(View root, List<CloudCategory> cloudCategories) {
        CategoryPagerAdapter categoryPagerAdapter = new CategoryPagerAdapter(this.getContext(), getChildFragmentManager(), cloudCategories);
        ViewPager viewPager = root.findViewById(R.id.view_pager);
        viewPager.setAdapter(categoryPagerAdapter);
        TabLayout tabs = root.findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
    }
}
