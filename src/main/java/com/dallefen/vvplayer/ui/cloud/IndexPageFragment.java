/*
 * Shows only the title it was given in a single TextView. newInstance packs the title and type
 * into the arguments Bundle, and onCreateView reads the title back after inflating the page
 * layout.
 */
package com.dallefen.vvplayer.ui.cloud;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dallefen.vvplayer.R;

/**
 * 首页：只显示所属分类的标题。
 */
public class IndexPageFragment extends Fragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_TYPE = "type";

    /**
     * The values go through setArguments so the system can rebuild the fragment with the same
     * title and type, for example after a configuration change.
     */
    public static IndexPageFragment newInstance(String title, String type) {
        IndexPageFragment fragment = new IndexPageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_index_page, container, false);
        TextView textView = view.findViewById(R.id.index_title);
        // getArguments() is non-null only when the fragment was built through newInstance.
        textView.setText(getArguments().getString(ARG_TITLE));
        return view;
    }
}
