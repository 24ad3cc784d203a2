/*
 * Shows an estimate's pictures as a full-screen gallery that the user swipes through. onCreate
 * reads three extras from the launching intent: the estimate map "detailEstimateData", the page
 * count "numPages" and the start index "position". It passes the map and count to a
 * FragmentPagerAdapter, then opens the pager at the start index. Each page is a
 * MyHousePopPictureFragment built from the same map with its own index, so the intent must carry
 * these extras.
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

public class MyHousePopPictureActivity extends BaseFActivity {

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    /**
     * Static, so these values are shared by every instance of this activity, and each onCreate
     * overwrites them; the adapter keeps its own copies.
     */
    private static Map<String, Object> DETAIL_ESTIMATE_DATA= null;
    private static int NUM_PAGES;

    /**
     * MyHousePopPictureActivity Method : onCreate()
     * <D>
     * View 를 설정한다.
     * </D>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myhouse_pop_image);
        getSupportActionBar().hide();

        // The map comes back from the extras as a serialized object and is cast without a check;
        // each page later reads its "pictures" list.
        DETAIL_ESTIMATE_DATA = (Map<String, Object>) getIntent().getExtras().get("detailEstimateData");
        NUM_PAGES = getIntent().getExtras().getInt("numPages");

        mPager = (ViewPager) findViewById(R.id.detailestimate_pop_image_viewpager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), DETAIL_ESTIMATE_DATA, NUM_PAGES);
        mPager.setAdapter(mPagerAdapter);
        // Runs after setAdapter so the item exists; e.g. position 2 with numPages 5 opens the
        // third picture, and a missing "position" extra gives 0, the first.
        mPager.setCurrentItem(getIntent().getExtras().getInt("position"));
    }

    /**
     * 백버튼 처리
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * 페이저 어댑터
     */
    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
        /**
         * Per-adapter copies of the map and page count, filled only by the three-argument
         * constructor.
         */
        private Map<String, Object> DETAIL_ESTIMATE_DATA;
        private int NUM_PAGES;
        /**
         * 페이저 최초 생성
         *
         * @param fm
         */
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * 페이저 생성
         *
         * @param fm
         * @param detailEstimateData
         * @param numPages
         */
        public ScreenSlidePagerAdapter(FragmentManager fm, Map<String, Object> detailEstimateData, int numPages) {
            super(fm);
            DETAIL_ESTIMATE_DATA = detailEstimateData;
            NUM_PAGES = numPages;
        }

        /**
         * 페이저 아이템을 얻는다
         * @param position
         * @return 페이저 아이템
         */
        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it has no fragment yet for the position,
            // then keeps and reattaches that fragment, so each index is built once.
            return MyHousePopPictureFragment.create(position, NUM_PAGES, DETAIL_ESTIMATE_DATA);
        }

        /**
         * 전체 페이저의 갯수 리턴
         */
        @Override
        public int getCount() {
            // This count must not exceed the size of the map's "pictures" list, because each page
            // indexes that list directly by its position.
            return NUM_PAGES;
        }
    }
}
