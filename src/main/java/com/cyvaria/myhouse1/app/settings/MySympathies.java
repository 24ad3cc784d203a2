/*
 * Shows the member's own posts as an image grid backed by the shared app.mySympathies list, using
 * the fragment_my_posts layout. getInstance reuses one fragment, each onCreateView builds a fresh
 * MySympathiesAdapt over that list, and onResume refreshes it so changes to the list appear when
 * the screen returns.
 */
package com.cyvaria.myhouse1.app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.base.fragment.BaseFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class MySympathies extends BaseFragment {
    private DisplayImageOptions options;
    GridView vMySympathies;
    MySympathiesAdapt adapter;
    static MySympathies instance;
    View view;

    public static MySympathies getInstance() {
        if (instance == null)
            instance = new MySympathies();
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my_posts, container, false);
        adapter = new MySympathiesAdapt(context, app.mySympathies, imageLoader);
        vMySympathies = (GridView) view.findViewById(R.id.mysympathies_list);
        vMySympathies.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

}
