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

/**
 * Hosts the four-tab bottom bar. Each tab button and its icon share one click handler.
 */
public class FreeEstimateFrameFragment extends BaseFragment{

	private static FreeEstimateFrameFragment instance;
	private static final String TAG = FreeEstimateFrameFragment.class.getName();
    int idx;
    int finishCnt;
	View view;
	ImageButton mainbtn1, mainbtn2, mainbtn3, mainbtn4;
	ImageButton mainicon1, mainicon2, mainicon3, mainicon4;
	LinearLayout bottomBar;

	/**
	 * Created lazily, and the same instance is returned on every later call.
	 */
	public static FreeEstimateFrameFragment getInstance() {
		if(instance == null) {
			instance = new FreeEstimateFrameFragment();
		}
		return instance;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_frame_freeestimate, container, false);

		bottomBar = (LinearLayout) view.findViewById(R.id.freeestimate_bottom_bar);
		
		mainbtn1 = (ImageButton) view.findViewById(R.id.btn1);
		mainbtn1.setOnClickListener(btnOnClickListener);
		mainbtn2 = (ImageButton) view.findViewById(R.id.btn2);
		mainbtn2.setOnClickListener(btnOnClickListener);
		mainbtn3 = (ImageButton) view.findViewById(R.id.btn3);
		mainbtn3.setOnClickListener(btnOnClickListener);
		mainbtn4 = (ImageButton) view.findViewById(R.id.btn4);
		mainbtn4.setOnClickListener(btnOnClickListener);

		mainicon1 = (ImageButton) view.findViewById(R.id.icon1);
		mainicon1.setOnClickListener(btnOnClickListener);
		mainicon2 = (ImageButton) view.findViewById(R.id.icon2);
		mainicon2.setOnClickListener(btnOnClickListener);
		mainicon3 = (ImageButton) view.findViewById(R.id.icon3);
		mainicon3.setOnClickListener(btnOnClickListener);
		mainicon4 = (ImageButton) view.findViewById(R.id.icon4);
		mainicon4.setOnClickListener(btnOnClickListener);

        // Selects the first tab on creation. The handler does nothing if app.fragId already equals
        // EXAMPLES_VID.
        mainbtn1.performClick();

		return view;
	}
	
	@Override
	public void onResume() {
		Log.d(TAG, "onResume: " + String.format("pageId[%d], fragId[%d]", app.pageId, app.fragId));
		super.onResume();
		
		// Looks the views up again from the stored view and rebinds the same listener, matching
		// onCreateView.
		bottomBar = (LinearLayout) view.findViewById(R.id.freeestimate_bottom_bar);
		
		mainbtn1 = (ImageButton) view.findViewById(R.id.btn1);
		mainbtn1.setOnClickListener(btnOnClickListener);
		mainbtn2 = (ImageButton) view.findViewById(R.id.btn2);
		mainbtn2.setOnClickListener(btnOnClickListener);
		mainbtn3 = (ImageButton) view.findViewById(R.id.btn3);
		mainbtn3.setOnClickListener(btnOnClickListener);
		mainbtn4 = (ImageButton) view.findViewById(R.id.btn4);
		mainbtn4.setOnClickListener(btnOnClickListener);

		mainicon1 = (ImageButton) view.findViewById(R.id.icon1);
		mainicon1.setOnClickListener(btnOnClickListener);
		mainicon2 = (ImageButton) view.findViewById(R.id.icon2);
		mainicon2.setOnClickListener(btnOnClickListener);
		mainicon3 = (ImageButton) view.findViewById(R.id.icon3);
		mainicon3.setOnClickListener(btnOnClickListener);
		mainicon4 = (ImageButton) view.findViewById(R.id.icon4);
		mainicon4.setOnClickListener(btnOnClickListener);
	}

	View.OnClickListener btnOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn1: case R.id.icon1: {
                // Clicking the current tab returns early, so the shown fragment is not replaced
                // again.
                if(app.fragId == app.EXAMPLES_VID) {
                    return;
                }
                // Icon state is updated before the fragment is replaced.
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

		// If any icon is unset, the app restarts from SplashActivity and MainActivity is finished.
		if(mainicon1 == null || mainicon2 == null || mainicon3 == null || mainicon4 == null) {

			startActivity(new Intent((MainActivity) context, SplashActivity.class));
			((MainActivity) context).finish();

		}

		// fragId 1, 11 and 12 highlight the first icon, 2 the second, 3 and 31 the third, and 4
		// the fourth. Any other value leaves the icons unchanged.
		switch (fragId) {
		case 1: case 11: case 12: {
			mainicon1.setSelected(true);
			mainicon2.setSelected(false);
			mainicon3.setSelected(false);
			mainicon4.setSelected(false);
			break;
		}
		case 2:{
			mainicon1.setSelected(false);
			mainicon2.setSelected(true);
			mainicon3.setSelected(false);
			mainicon4.setSelected(false);
			break;
		}
		case 3: case 31:{
			mainicon1.setSelected(false);
			mainicon2.setSelected(false);
			mainicon3.setSelected(true);
			mainicon4.setSelected(false);
			break;
		}
		case 4:{
			mainicon1.setSelected(false);
			mainicon2.setSelected(false);
			mainicon3.setSelected(false);
			mainicon4.setSelected(true);
			break;
		}
		}
	}
	
	

	public void performClickExamples() {
		mainbtn1.performClick();
	}

	public void performClickEstimate() {
		mainbtn2.performClick();
	}

	public void performClickMyPage() {
		mainbtn3.performClick();
	}

	public void performClickAbout() {
		mainbtn4.performClick();
	}
	
	/**
	 * Goes back first, then selects the third tab.
	 */
	public void performClickMyPageForced() {
		getActivity().onBackPressed();
		mainbtn3.performClick();
	}
	
	/**
	 * The value is passed straight to setVisibility, so it must be a View visibility constant.
	 * This does nothing before onCreateView has set bottomBar.
	 */
	public void setVisibility(int visibility) {
		if(bottomBar != null)
			bottomBar.setVisibility(visibility);
	}
	
	/**
	 * Null until onCreateView has run.
	 */
	public LinearLayout getBottom() {
		return bottomBar;
	}
}
