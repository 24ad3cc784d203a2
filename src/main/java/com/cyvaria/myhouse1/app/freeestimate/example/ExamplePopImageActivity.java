/*
 * Full-screen popup viewer for the example photos. It reads numPages and position from the
 * launching intent's extras, builds an adapter that makes one ExamplePopImageFragment per page,
 * and opens at the tapped position.
 */
package com.cyvaria.myhouse1.app.freeestimate.example;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.base.activity.BaseFActivity;

public class ExamplePopImageActivity extends BaseFActivity {

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Overwritten on each onCreate with the count passed in by the intent.
     */
    private static int NUM_PAGES = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_example_pop_image);
        // The action bar is hidden so the photos fill the screen.
        getSupportActionBar().hide();

        // Needs intent extras; a missing numPages reads as 0 and gives an empty pager.
        NUM_PAGES = getIntent().getExtras().getInt("numPages");

        mPager = (ViewPager) findViewById(R.id.detailexampleofconstruction_pop_image_viewpager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), NUM_PAGES);
        mPager.setAdapter(mPagerAdapter);
        // The position is 0-based, the same index that ExampleImage passes as fragVal.
        mPager.setCurrentItem(getIntent().getExtras().getInt("position"));

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Each page is told the total so it can show it. The one-argument constructor leaves the count
     * at 0.
     */
    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
        private int NUM_PAGES;

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public ScreenSlidePagerAdapter(FragmentManager fragmentManager, int num_pages) {
            super(fragmentManager);
            NUM_PAGES = num_pages;
        }

        @Override
        public Fragment getItem(int position) {
            return ExamplePopImageFragment.create(position, NUM_PAGES);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
