/*
 * A fragment that only inflates the fragment_story layout into its container without attaching it,
 * binding no data and registering no listeners.
 */
package com.cyvaria.myhouse1.app.story.story;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.base.fragment.BaseFragment;

public class Story extends BaseFragment {
    View view;

    /**
     * Public no-argument constructor the framework needs to re-create the fragment.
     */
    public Story() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_story, container, false);
    }
}
