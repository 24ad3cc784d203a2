package com.cyvaria.myhouse1.app.frame;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.base.fragment.BaseFragment;

public class PropFrameFragment extends BaseFragment {
	View view;

	/**
	 * Each call returns a new fragment; no static field keeps one, its view or its activity alive.
	 */
	public static PropFrameFragment newInstance() {
		return new PropFrameFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_frame_prop, container, false);
		return view;
	}
}
