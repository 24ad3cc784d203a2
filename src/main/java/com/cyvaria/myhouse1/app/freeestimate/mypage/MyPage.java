/*
 * Lists the user's contracts, then houses, then an entry added by addWarranty, and slides the
 * bottom bar of FreeEstimateFrameFragment in and out as the list scrolls. On view creation the
 * rows are built from app.myContracts and app.myHouses as they stand. onResume fetches both lists
 * from the API on a background thread, then on the UI thread stores them on app and rebuilds the
 * rows. A tap below the contract rows records an index in app.myPageSelect and asks MainActivity
 * to switch to the house fragment. Scroll direction reported by AbsListViewScrollDetector calls
 * show or hide, which go through toggle and track the bar's state in mVisible.
 */
package com.cyvaria.myhouse1.app.freeestimate.mypage;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.freeestimate.frame.AbsListViewScrollDetector;
import com.cyvaria.myhouse1.app.freeestimate.frame.FreeEstimateFrameFragment;
import com.cyvaria.myhouse1.app.freeestimate.frame.ScrollDirectionListener;
import com.cyvaria.myhouse1.app.main.MainActivity;
import com.cyvaria.myhouse1.app.util.JSONParser;
import com.cyvaria.myhouse1.base.fragment.BaseFragment;
import com.cyvaria.myhouse1.util.AnalyticsUtil;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.List;
import java.util.Map;

/* 마이페이지 플래그먼트 */
public class MyPage extends BaseFragment {
    ListView listview;
    View view;
    private static final String TAG = MyPage.class.getName();

    /**
     * Length in milliseconds of the bar's slide animation.
     */
    private static final int TRANSLATE_DURATION_MILLIS = 200;
    private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();

    /**
     * Last state requested for the bar; toggle does nothing when asked for the state it already
     * holds, unless forced.
     */
    private boolean mVisible;
    private int mScrollThreshold = 20;

    JSONParser jParser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_mypage, container, false);
        // Records in the shared app state which fragment is showing; onResume logs it next to
        // pageId.
        app.fragId = app.MYPAGE_VID;

        jParser = new JSONParser();
        listview = (ListView) view.findViewById(R.id.mypage_list);
        showRows();
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows before myContracts.size() are contracts, and a tap on them does nothing.
                // Before the contracts are read there are no such rows.
                int contracts = app.myContracts != null ? app.myContracts.size() : 0;
                if(position < contracts)
                    return;
                FragmentActivity activity = getActivity();
                // With 2 contracts, a tap at position 3 stores myPageSelect = 1, the second row
                // after the contracts. A host other than MainActivity ignores the tap.
                if(activity instanceof MainActivity) {
                    // 프래그먼트 교체 콜
                    app.myPageSelect = position - contracts;
                    ((MainActivity) activity).fragmentReplace(app.MYHOUSE_VID);
                }
            }
        });

        // Starts as shown, matching the bar's untranslated position, so a first show() does
        // nothing and a first hide() acts.
        mVisible = true;

        // The detector decides the scroll direction and moves the bar; the direction and scroll
        // listeners set here add no behaviour of their own.
        final AbsListViewScrollDetectorImpl scrollDetector = new AbsListViewScrollDetectorImpl();
        scrollDetector.setScrollDirectionListener(new ScrollDirectionListener() {
            @Override
            public void onScrollDown() {
            }

            @Override
            public void onScrollUp() {
            }
        });
        scrollDetector.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });
        scrollDetector.setListView(listview);
        scrollDetector.setScrollThreshold(mScrollThreshold);
        // The detector becomes the list's scroll listener and forwards each event to the listener
        // given in setOnScrollListener.
        listview.setOnScrollListener(scrollDetector);

        return view;
    }

    private void showRows() {
        // A new adapter on each call rebuilds every row from the current lists rather than
        // appending. The order is contracts, then houses, then the entry from addWarranty, which
        // is the order onItemClick's index arithmetic relies on.
        MypageAdapt adapter = new MypageAdapt(getActivity(), listview, imageLoader);
        if(app.myContracts != null) {
            for (Map<String, Object> d : app.myContracts) {
                adapter.addItem(d);
            }
        }
        if(app.myHouses != null) {
            for (Map<String, Object> d : app.myHouses) {
                adapter.addItem(d);
            }
        }
        adapter.addWarranty();
        listview.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume: " + String.format("pageId[%d], fragId[%d]",app.pageId, app.fragId));
        super.onResume();

        // Whatever mVisible was, this pair ends with the bar shown and mVisible true; if it was
        // already true, the hide first slides the bar down and the show brings it back.
        hide();
        show();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Reads the lists off the main thread, then puts them on app and shows them on it,
                // so that a tap always reads the lists that the rows shown came from.
                final List<Map<String, Object>> houses = jParser.getListObject(app.baseUrl + "api/v1/houses?push_token=" + app.gcmID);
                final List<Map<String, Object>> contracts = jParser.getListObject(app.baseUrl + "api/v1/contracts?push_token=" + app.gcmID);
                // post runs the update on the UI thread, where the adapter and list may be
                // touched.
                listview.post(new Runnable() {
                    @Override
                    public void run() {
                        app.myHouses = houses;
                        app.myContracts = contracts;
                        showRows();
                    }
                });
            }
        };
        // AsyncTask.execute queues the runnable on AsyncTask's shared serial executor, so every
        // resume adds one more pair of fetches.
        AsyncTask.execute(runnable);
        AnalyticsUtil.setCurrentScreenFragmentMyPage(app, getActivity(), this);
    }

    /**
     * Returns the list's bottom margin, or 0 when its layout params carry no margins.
     */
    private int getMarginBottom() {
        int marginBottom = 0;
        final Object lp = listview.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            marginBottom = ((ViewGroup.MarginLayoutParams) lp).bottomMargin;
        }
        return marginBottom;
    }

    /**
     * Subclass of the detector: the base class works out the direction, these overrides move the
     * bar and then call the optional direction listener. Raw scroll events go to the optional
     * listener before the base class sees them.
     */
    private class AbsListViewScrollDetectorImpl extends AbsListViewScrollDetector {

        private ScrollDirectionListener mScrollDirectionListener;
        private AbsListView.OnScrollListener mOnScrollListener;

        private void setScrollDirectionListener(ScrollDirectionListener onScrollListener) {
            mScrollDirectionListener = onScrollListener;
        }

        public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
            mOnScrollListener = onScrollListener;
        }

        @Override
        public void onScrollDown() {
            // Scrolling down shows the bar and scrolling up hides it.
            MyPage.this.show();

            if (null != mScrollDirectionListener) {
                mScrollDirectionListener.onScrollDown();
            }

        }

        @Override
        public void onScrollUp() {
            MyPage.this.hide();

            if (null != mScrollDirectionListener) {
                mScrollDirectionListener.onScrollUp();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (null != mOnScrollListener) {
                mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (null != mOnScrollListener) {
                mOnScrollListener.onScrollStateChanged(view, scrollState);
            }
            super.onScrollStateChanged(view, scrollState);
        }
    };

    public void show() {
        show(true);
    }

    public void hide() {
        hide(true);
    }

    public void show(boolean animate) {
        toggle(true, animate, false);
    }

    public void hide(boolean animate) {
        toggle(false, animate, false);
    }

    /**
     * force skips both the unchanged-state check and the wait for layout; only the pre-draw
     * callback below passes true.
     */
    private void toggle(final boolean visible, final boolean animate,
                        boolean force) {
        if (mVisible != visible || force) {
            mVisible = visible;
            int height = listview.getHeight();
            // A height of 0 means the list is not laid out yet, so the move waits for the next
            // draw. mVisible is already updated, so a repeat call for the same state before then
            // registers no second listener.
            if (height == 0 && !force) {
                // Layout not measured yet: retry once the list is about to draw
                ViewTreeObserver vto = listview.getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            ViewTreeObserver currentVto = listview
                                    .getViewTreeObserver();
                            if (currentVto.isAlive()) {
                                // Removing the listener first makes it fire only once.
                                currentVto.removeOnPreDrawListener(this);
                            }
                            toggle(visible, animate, true);
                            // Returning true lets the pending draw go ahead.
                            return true;
                        }
                    });
                    return;
                }
            }
            // Hiding moves the bar down by the list's height plus its bottom margin; e.g. a height
            // of 800 and a margin of 16 give 816, and showing returns it to 0.
            int translationY = visible ? 0 : height + getMarginBottom();
            if (animate) {
                // NineOldAndroids animates the bar from its current translation over 200 ms with
                // accelerate/decelerate easing; the other branch sets the translation at once.
                ViewPropertyAnimator
                        .animate(FreeEstimateFrameFragment.getInstance().getBottom())
                        .setInterpolator(mInterpolator)
                        .setDuration(TRANSLATE_DURATION_MILLIS)
                        .translationY(translationY);
            } else {
                ViewHelper.setTranslationY(FreeEstimateFrameFragment.getInstance().getBottom(), translationY);
            }
            hasHoneycombApi();
        }
    }

     /**
      * True when the device runs API level 11 (Honeycomb) or later.
      */
     private boolean hasHoneycombApi() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
    }
}
