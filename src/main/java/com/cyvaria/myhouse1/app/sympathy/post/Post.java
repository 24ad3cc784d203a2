/*
 * Fragment whose view is just the inflated fragment_post layout; it binds no data and leaves
 * attaching that view to its container to the fragment framework.
 */
package com.cyvaria.myhouse1.app.sympathy.post;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.base.fragment.BaseFragment;

public class Post extends BaseFragment {


    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_post, container, false);

        return view;
    }
}
