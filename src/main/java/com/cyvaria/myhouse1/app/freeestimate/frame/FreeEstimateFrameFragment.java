/*
 * Hosts a bottom bar of four tab buttons, each paired with an icon, that switch the main
 * activity's content among the examples, estimate, my page and about views. A tap compares
 * app.fragId with the target id; if they differ, it highlights the matching icon through
 * setSelected and then asks MainActivity.fragmentReplace to swap the content. onCreateView clicks
 * the examples button so that tab opens first, and onResume binds the same views and listeners
 * again. The performClick methods let other code trigger a tab switch exactly as a tap would.
 */
package com.cyvaria.myhouse1.app.freeestimate.frame;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.main.MainActivity;
import com.cyvaria.myhouse1.app.main.SplashActivity;
import com.cyvaria.myhouse1.base.fragment.BaseFragment;

public class FreeEstimateFrameFragment extends BaseFragment{

	/**
	 * Single shared instance, created on the first getInstance call and reused afterwards.
	 */
	private static FreeEstimateFrameFragment instance;
	private static final String TAG = FreeEstimateFrameFragment.class.getName();
    int idx;
    int finishCnt;
	View view;
	ImageButton examplesBtn, estimateBtn, myPageBtn, aboutBtn;
	ImageButton examplesIcon, estimateIcon, myPageIcon, aboutIcon;
	LinearLayout bottomBar;

	public static FreeEstimateFrameFragment getInstance() {
		if(instance == null) {
			instance = new FreeEstimateFrameFragment();
		}
		return instance;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The root view is kept in a field because onResume looks its children up again.
		view = inflater.inflate(R.layout.fragment_frame_freeestimate, container, false);

		bottomBar = (LinearLayout) view.findViewById(R.id.freeestimate_bottom_bar);
		
		examplesBtn = (ImageButton) view.findViewById(R.id.btn1);
		examplesBtn.setOnClickListener(btnOnClickListener);
		estimateBtn = (ImageButton) view.findViewById(R.id.btn2);
		estimateBtn.setOnClickListener(btnOnClickListener);
		myPageBtn = (ImageButton) view.findViewById(R.id.btn3);
		myPageBtn.setOnClickListener(btnOnClickListener);
		aboutBtn = (ImageButton) view.findViewById(R.id.btn4);
		aboutBtn.setOnClickListener(btnOnClickListener);

		examplesIcon = (ImageButton) view.findViewById(R.id.icon1);
		examplesIcon.setOnClickListener(btnOnClickListener);
		estimateIcon = (ImageButton) view.findViewById(R.id.icon2);
		estimateIcon.setOnClickListener(btnOnClickListener);
		myPageIcon = (ImageButton) view.findViewById(R.id.icon3);
		myPageIcon.setOnClickListener(btnOnClickListener);
		aboutIcon = (ImageButton) view.findViewById(R.id.icon4);
		aboutIcon.setOnClickListener(btnOnClickListener);

        // performClick runs the listener right away. This opens the examples tab unless app.fragId
        // already equals EXAMPLES_VID, in which case nothing is replaced.
        examplesBtn.performClick();

		return view;
	}
	
	@Override
	public void onResume() {
		Log.d(TAG, "onResume: " + String.format("pageId[%d], fragId[%d]", app.pageId, app.fragId));
		super.onResume();
		
		// Rebinds the views and listeners without clicking, so the current tab stays as it is.
		bottomBar = (LinearLayout) view.findViewById(R.id.freeestimate_bottom_bar);
		
		examplesBtn = (ImageButton) view.findViewById(R.id.btn1);
		examplesBtn.setOnClickListener(btnOnClickListener);
		estimateBtn = (ImageButton) view.findViewById(R.id.btn2);
		estimateBtn.setOnClickListener(btnOnClickListener);
		myPageBtn = (ImageButton) view.findViewById(R.id.btn3);
		myPageBtn.setOnClickListener(btnOnClickListener);
		aboutBtn = (ImageButton) view.findViewById(R.id.btn4);
		aboutBtn.setOnClickListener(btnOnClickListener);

		examplesIcon = (ImageButton) view.findViewById(R.id.icon1);
		examplesIcon.setOnClickListener(btnOnClickListener);
		estimateIcon = (ImageButton) view.findViewById(R.id.icon2);
		estimateIcon.setOnClickListener(btnOnClickListener);
		myPageIcon = (ImageButton) view.findViewById(R.id.icon3);
		myPageIcon.setOnClickListener(btnOnClickListener);
		aboutIcon = (ImageButton) view.findViewById(R.id.icon4);
		aboutIcon.setOnClickListener(btnOnClickListener);
	}

	View.OnClickListener btnOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A button and its icon share each case, so tapping either one has the same effect.
			switch (v.getId()) {
			case R.id.btn1: case R.id.icon1: {
                // Returning early when the tab is already shown avoids replacing the fragment with
                // itself.
                if(app.fragId == app.EXAMPLES_VID) {
                    return;
                }
                // The icon highlight is updated before the activity swaps the content.
                setSelected(app.EXAMPLES_VID);
                ((MainActivity) getActivity()).fragmentReplace(app.EXAMPLES_VID);
                break;
			}
			case R.id.btn2: case R.id.icon2: {
                if(app.fragId == app.HOUSE_VID) {
                    return;
                }
				setSelected(app.HOUSE_VID);
				((MainActivity) getActivity()).fragmentReplace(app.HOUSE_VID);
				break;
			}
			case R.id.btn3: case R.id.icon3: {
                if(app.fragId == app.MYPAGE_VID) {
                    return;
                }
				setSelected(app.MYPAGE_VID);
				((MainActivity) getActivity()).fragmentReplace(app.MYPAGE_VID);
				break;
			}
			case R.id.btn4: case R.id.icon4: {
                if(app.fragId == app.ABOUT_VID) {
                    return;
                }
				setSelected(app.ABOUT_VID);
				((MainActivity) getActivity()).fragmentReplace(app.ABOUT_VID);
				break;
			}
			}
		}
	};

	public void setSelected(int fragId) {

		// If any icon is not yet bound, the app starts SplashActivity and finishes the hosting
		// MainActivity.
		if(examplesIcon == null || estimateIcon == null || myPageIcon == null || aboutIcon == null) {

			startActivity(new Intent((MainActivity) context, SplashActivity.class));
			((MainActivity) context).finish();

		}

		// Several ids share one icon: 1, 11 and 12 highlight examples; 2 highlights estimate; 3
		// and 31 highlight my page; 4 highlights about. For example, setSelected(31) selects
		// myPageIcon and clears the other three. Any other value leaves all icons unchanged.
		switch (fragId) {
		case 1: case 11: case 12: {
			examplesIcon.setSelected(true);
			estimateIcon.setSelected(false);
			myPageIcon.setSelected(false);
			aboutIcon.setSelected(false);
			break;
		}
		case 2:{
			examplesIcon.setSelected(false);
			estimateIcon.setSelected(true);
			myPageIcon.setSelected(false);
			aboutIcon.setSelected(false);
			break;
		}
		case 3: case 31:{
			examplesIcon.setSelected(false);
			estimateIcon.setSelected(false);
			myPageIcon.setSelected(true);
			aboutIcon.setSelected(false);
			break;
		}
		case 4:{
			examplesIcon.setSelected(false);
			estimateIcon.setSelected(false);
			myPageIcon.setSelected(false);
			aboutIcon.setSelected(true);
			break;
		}
		}
	}
	
	

	public void performClickExamples() {
		// This goes through btnOnClickListener, so the same early return and fragment swap apply
		// as for a tap.
		examplesBtn.performClick();
	}

	public void performClickEstimate() {
		estimateBtn.performClick();
	}

	public void performClickMyPage() {
		myPageBtn.performClick();
	}

	public void performClickAbout() {
		aboutBtn.performClick();
	}
	
	public void performClickMyPageForced() {
		// The back press runs first. If app.fragId equals MYPAGE_VID afterwards, the click that
		// follows does nothing.
		getActivity().onBackPressed();
		myPageBtn.performClick();
	}
	
	public void setVisibility(int visibility) {
		// bottomBar is null until onCreateView runs, so an earlier call has no effect.
		if(bottomBar != null)
			bottomBar.setVisibility(visibility);
	}
	
	public LinearLayout getBottom() {
		// Returns null if called before onCreateView.
		return bottomBar;
	}
}
