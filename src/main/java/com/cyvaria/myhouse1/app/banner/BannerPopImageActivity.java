/*
 * Shows a full-screen pager of banner images under a custom action bar whose close button finishes
 * the activity. onCreate reads "numPages" and "position" from the launching intent and builds an
 * adapter that creates one BannerPopImageFragment per page. It then opens the pager at the
 * requested position. The adapter's page count is fixed when it is built, so those extras decide
 * how many pages exist for the life of the activity.
 */
package com.cyvaria.myhouse1.app.banner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.base.activity.BaseFActivity;

public class BannerPopImageActivity extends BaseFActivity{

	
	private ViewPager mPager;
	
	/**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;
	/**
	 * Static, so one value is shared by every instance of this activity; each onCreate overwrites
	 * it before the adapter copies it.
	 */
	private static int NUM_PAGES;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_banner_pop_image);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayHomeAsUpEnabled(false);
		
		ab.setLogo(getResources().getDrawable(R.drawable.header_logo_big));
		LayoutInflater li      = LayoutInflater.from(this);
		// Inflated without a parent because the action bar takes the view over through
		// setCustomView below.
		View header = li.inflate(R.layout.actionbar_banner_pop_image_activity, null);
		TextView  tv = (TextView) header.findViewById(R.id.cab_tv_title);
		tv.setText("이벤트");

		ImageButton cabIbRight = (ImageButton) header.findViewById(R.id.cab_ib_right);
		cabIbRight.setImageResource(R.drawable.header_icon_close);
		cabIbRight.setOnClickListener(
			      new View.OnClickListener() {
			          @Override
			          public void onClick(View v) {
			        	  finish();
			          }
			      }
			    );
		
		ab.setCustomView(header);
		// Without this flag the custom header set above is not displayed.
		ab.setDisplayShowCustomEnabled(true);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The intent must carry extras at all; getInt falls back to 0 when a key is absent, so a
		// missing "numPages" gives an empty pager.
		NUM_PAGES = this.getIntent().getExtras().getInt("numPages");
		// Instantiate a ViewPager and a PagerAdapter.
		mPager = (ViewPager) findViewById(R.id.banner_pop_image_viewpager);
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), NUM_PAGES);
		mPager.setAdapter(mPagerAdapter);
		// Must come after setAdapter, since the pager has no pages to select before it has an
		// adapter.
		int position = this.getIntent().getExtras().getInt("position");
		mPager.setCurrentItem(position);
	}

	private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }
        private int NUM_PAGES;
        
        public ScreenSlidePagerAdapter(FragmentManager fm, int NUM_PAGES) {
            super(fm);
            this.NUM_PAGES = NUM_PAGES;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the FragmentManager holds no fragment for
            // the position yet; each page gets its own index and the total.
            return BannerPopImageFragment.create(position, NUM_PAGES);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
	@Override
    public void onBackPressed() {
       super.onBackPressed();
    }  

	@Override
	public void finish() {
		
        super.finish();
	}

}
