/*
 * Shows the member's favourites as an image grid backed by the shared app.myFavorites list.
 * getInstance reuses one fragment, each onCreateView builds a fresh MyFavoritesAdapt over that
 * list, and onResume refreshes the adapter so edits made to the list elsewhere appear when the
 * screen returns.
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

public class MyFavorites extends BaseFragment {
    private DisplayImageOptions options;
    GridView vMyFavorites;
    MyFavoritesAdapt adapter;
    static MyFavorites instance;
    View view;

    public static MyFavorites getInstance() {
        if (instance == null)
            instance = new MyFavorites();
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my_favorites, container, false);

        adapter = new MyFavoritesAdapt(context, app.myFavorites, imageLoader);
        vMyFavorites = (GridView) view.findViewById(R.id.myfavorites_list);
        vMyFavorites.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

}
