/*
 * A full-screen pager for an estimate's images, with the action bar hidden. onCreate reads the row
 * map, the page count and the start position from the intent extras. It then builds a pager
 * adapter whose pages are MyHousePopImageFragment instances sharing that map, and jumps to the
 * start position.
 */
package com.cyvaria.myhouse1.app.freeestimate.house;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.base.activity.BaseFActivity;

import java.util.Map;

public class MyHousePopImageActivity extends BaseFActivity {

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Static, so every instance shares these, and each onCreate overwrites them with its own
     * extras. The adapter keeps its own references in same-named fields.
     */
    private static int NUM_PAGES;
    private static Map<String, String> DETAIL_ESTIMATE_DATA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_myhouse_pop_image);

        getSupportActionBar().hide();

        DETAIL_ESTIMATE_DATA = (Map<String, String>) getIntent().getExtras().get("detailEstimateData");
        NUM_PAGES = getIntent().getExtras().getInt("numPages");

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.detailestimate_pop_image_viewpager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), DETAIL_ESTIMATE_DATA, NUM_PAGES);
        mPager.setAdapter(mPagerAdapter);

        // Without a "position" extra, getInt gives 0 and the pager opens on the first page.
        mPager.setCurrentItem(getIntent().getExtras().getInt("position"));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The page count comes straight from the value it was given; page i is built by
     * MyHousePopImageFragment.create with index i and the shared map.
     */
    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
        private Map<String, String> DETAIL_ESTIMATE_DATA;
        private int NUM_PAGES;

        /**
         * Leaves the map null and the count 0, so a pager using it shows no pages.
         */
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public ScreenSlidePagerAdapter(FragmentManager fm, Map<String, String> detail_estimate, int numpages) {
            super(fm);
            DETAIL_ESTIMATE_DATA = detail_estimate;
            NUM_PAGES = numpages;
        }

        @Override
        public Fragment getItem(int position) {
            return MyHousePopImageFragment.create(position, NUM_PAGES, DETAIL_ESTIMATE_DATA);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
