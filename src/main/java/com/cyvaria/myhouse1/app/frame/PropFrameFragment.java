package com.cyvaria.myhouse1.app.frame;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.base.fragment.BaseFragment;

public class PropFrameFragment extends BaseFragment {
	private static PropFrameFragment instance;
	View view;

	/**
	 * The instance is held in a static field, so every call after the first returns that same
	 * fragment object.
	 */
	public static PropFrameFragment newInstance() {
		if (instance == null) {
			instance = new PropFrameFragment();
		}
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_frame_prop, container, false);
		return view;
	}
}
