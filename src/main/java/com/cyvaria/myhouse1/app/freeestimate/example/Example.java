/*
 * Shows one construction example held in app.example: a pager of its photos, a title, a
 * two-coloured location and store line, a description, and buttons that page through the photos,
 * open the estimate screen, or fetch and open the store screen. onCreateView counts the photos
 * first, and that count sizes both the pager adapter and the right-button bound in onClick.
 * Scrolling the ObservableScrollView feeds ScrollViewScrollDetectorImpl, which calls show() on
 * scroll down and hide() on scroll up. toggle then slides the bottom view of
 * FreeEstimateFrameFragment. mVisible keeps the last requested state, so a repeated request does
 * nothing.
 */
package com.cyvaria.myhouse1.app.freeestimate.example;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.freeestimate.frame.FreeEstimateFrameFragment;
import com.cyvaria.myhouse1.app.freeestimate.frame.ObservableScrollView;
import com.cyvaria.myhouse1.app.freeestimate.frame.ScrollDirectionListener;
import com.cyvaria.myhouse1.app.freeestimate.frame.ScrollViewScrollDetector;
import com.cyvaria.myhouse1.app.main.MainActivity;
import com.cyvaria.myhouse1.app.util.JSONParser;
import com.cyvaria.myhouse1.base.fragment.BaseFragment;
import com.cyvaria.myhouse1.util.AnalyticsUtil;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class Example extends BaseFragment implements OnClickListener {

    /**
     * Photo count. It starts at 0, and the loop in onCreateView raises it once for each photo key
     * it finds.
     */
    int imgCnt;
    ExampleViewPagerAdapt detailAdapt;
    TextView title;
    TextView store;
    ImageView leftBtn;
    ImageView rightBtn;
    ViewPager viewpager;
    TextView description;
    Button storeBtn, estimateBtn;

    ObservableScrollView scvExample;

    JSONParser jParser = new JSONParser();

    /**
     * Pager adapter with one ExampleImage page per photo. The one-argument constructor leaves
     * imgCnt at 0, so getCount reports an empty pager.
     */
    public static class ExampleViewPagerAdapt extends FragmentPagerAdapter{

        int imgCnt;
        public ExampleViewPagerAdapt(FragmentManager fm) {
            super(fm);
        }

        public ExampleViewPagerAdapt(FragmentManager fragmentManager, int imgCnt) {
            super(fragmentManager);
            this.imgCnt = imgCnt;
        }

        @Override
        public int getCount() {
            return imgCnt;
        }

        @Override
        public Fragment getItem(int position) {
            // init stores both the position and the total in the page's arguments, so a tapped
            // page can hand the total to the popup viewer.
            return ExampleImage.init(position, imgCnt);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Determine image count from node values
        while(true) {
            // Keys are 1-based while pager positions are 0-based. With photo_1_thumb_url and
            // photo_2_thumb_url set and photo_3_thumb_url absent, imgCnt goes 0 to 1 to 2, and the
            // loop stops on key 3. The text "null" counts as absent.
            String imgNo = "photo_"+(imgCnt+1)+"_thumb_url";
            String val = (String) app.example.get(imgNo);
            if (app.example != null && val != null && !"null".equals(val)) ++imgCnt;
            else break;
        }

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_example, container, false);

        // Marks this screen as the current fragment in shared app state; onResume logs the value.
        app.fragId = app.EXAMPLE_VID;
        viewpager = (ViewPager) rootView.findViewById(R.id.detailexampleofconstruciton_viewpage);
        detailAdapt = new ExampleViewPagerAdapt(getChildFragmentManager(), imgCnt);
        viewpager.setAdapter(detailAdapt);

        title = (TextView) rootView.findViewById(R.id.detailexampleofconstruction_title);
        title.setText((String) app.example.get("title"));

        store = (TextView) rootView.findViewById(R.id.detailexampleofconstruction_store);

        leftBtn = (ImageView)rootView.findViewById(R.id.viewpager_left_btn);
        rightBtn = (ImageView)rootView.findViewById(R.id.viewpager_right_btn);
        leftBtn.setOnClickListener(this);
        rightBtn.setOnClickListener(this);

        String addStr = app.example.get("state_name") + " > "+app.example.get("city_name");
        String storeStr = "  "+app.example.get("store_name");
        Spannable spanStr = new SpannableStringBuilder(addStr+storeStr);
        // The spans split the text at addStr.length(). With addStr "A > B" (length 5), [0,5) gets the
        // first colour, and storeStr, including its two leading spaces, gets the second.
        spanStr.setSpan(new ForegroundColorSpan(Color.rgb(0, 153, 204)), 0, addStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(new ForegroundColorSpan(Color.rgb(86, 86, 86)), addStr.length(), addStr.length()+storeStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        store.setText(spanStr);
        // Kept on app so the storeBtn handler can read it later, at click time.
        app.storeID = toInt(app.example.get("store_id"));

        description = (TextView) rootView.findViewById(R.id.detailexampleofconstruction_content);
        description.setText((String) app.example.get("description"));
        storeBtn = (Button) rootView.findViewById(R.id.detailexampleofconstruction_btn1);
        estimateBtn = (Button)rootView.findViewById(R.id.detailexampleofconstruction_btn2);

        // The estimate button leaves this screen and asks MainActivity to swap in the HOUSE_VID
        // fragment.
        estimateBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).fragmentReplace(app.HOUSE_VID);
            }
        });

        storeBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                getStore(app.storeID);
            }

            // Fetches the store map off the main thread, then opens the store screen. A failed
            // request gives an empty map, and then neither the screen switch nor the analytics
            // event runs.
            private void getStore(final int id){
                class AsyncGetStore extends AsyncTask<String, Void, Boolean>{
                    @Override
                    protected Boolean doInBackground(String... urls) {
                        // Runs on a worker thread. The map is written to the shared app.store
                        // before onPostExecute switches screens, so it is already in place when
                        // STORE_VID is shown.
                        app.store = jParser.getMapObject(app.baseUrl+"api/v1/stores/"+id);
                        return !app.store.isEmpty();
                    }

                    @Override
                    protected void onPostExecute(Boolean success){

                        // onPostExecute runs on the main thread, so the fragment replacement
                        // happens there and not on the worker.
                        if(success) {
                            ((MainActivity)context).fragmentReplace(app.STORE_VID);
                            AnalyticsUtil.logEventStore(app);
                            return ;
                        }
                    }
                }

                AsyncGetStore aStore = new AsyncGetStore();
                // The three null arguments are never read; doInBackground uses the store id
                // captured from getStore instead.
                aStore.execute(null, null, null);
            }
        });

        scvExample = (ObservableScrollView) rootView.findViewById(R.id.scv_example);
        // The bottom view starts out shown, so the first show() does nothing and the first hide()
        // moves it.
        mVisible = true;
        ScrollViewScrollDetectorImpl scrollDetector = new ScrollViewScrollDetectorImpl();
        // Both methods are empty, so scrolling only drives show() and hide() through the detector.
        scrollDetector.setScrollDirectionListener(new ScrollDirectionListener() {
            @Override
            public void onScrollDown() {
            }

            @Override
            public void onScrollUp() {
            }
        });
        new ObservableScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {

            }
        };
        // The detector receives the threshold of 20 and uses it to decide when a scroll counts as
        // up or down.
        scrollDetector.setScrollThreshold(mScrollThreshold);

        // The detector itself is the scroll listener. Its onScrollChanged hands each change to the
        // base detector class.
        scvExample.setOnScrollChangedListener(scrollDetector);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private static final String TAG = Example.class.getCanonicalName();

    @Override
    public void onResume() {
        Log.d(TAG, "onResume: " + String.format("pageId[%d], fragId[%d]", app.pageId, app.fragId));
        super.onResume();
        // With mVisible true, hide() flips it to false and starts sliding the bar away, then
        // show() flips it back and slides it to 0. If the scroll view is not laid out yet, both
        // calls defer to pre-draw listeners instead, and mVisible still ends up true.
        hide();
        show();
        AnalyticsUtil.setCurrentScreenFragmentExample(app, getActivity(), this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The left button moves back one page and stops with a toast on page 0. The right button
        // stops at imgCnt - 1: with 3 photos, page 2 is the last, and pressing right there only
        // shows the toast.
        switch(viewId){
        case R.id.viewpager_left_btn:
            int cur = viewpager.getCurrentItem();
            if(cur>0) viewpager.setCurrentItem(--cur);
            else  Toast.makeText(getActivity(), "\ub9e8 \ucc98\uc74c \ud398\uc774\uc9c0 \uc785\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
            break;
        case R.id.viewpager_right_btn :
            int page = viewpager.getCurrentItem();
            if(page<imgCnt-1) viewpager.setCurrentItem(++page);
            else Toast.makeText(getActivity(), "\ub9e8 \ub9c8\uc9c0\ub9c9 \ud398\uc774\uc9c0 \uc785\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
            break;
        }
    }

    /**
     * Gives the bottom margin of the scroll view when its layout params carry margins, and 0
     * otherwise. toggle adds it to the height so that the hidden offset also clears the margin.
     */
    private int getMarginBottom() {
        final ViewGroup.LayoutParams layoutParams = this.scvExample.getLayoutParams();
        int marginBottom = 0;
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            marginBottom = ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin;
        }
        return marginBottom;
    }

    @SuppressWarnings("FieldCanBeLocal")
    private int mScrollThreshold = 20;
    /**
     * Toolbar가 현재 보여지는지 Flag
     */
    private boolean mVisible;
    /**
     * Toolbar 애니메이션 Interpolator
     */
    private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
    /**
     * Toolbar 애니메이션 지속시간.
     */
    private static final int TRANSLATE_DURATION_MILLIS = 200;

    /**
     * The no-argument forms always animate and never force.
     */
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
     * Acts only when the requested state differs from mVisible, or when forced. Hiding moves the
     * frame's bottom view down by the scroll view's height plus its bottom margin: with a height
     * of 800 and a margin of 16, translationY is 816. Showing returns it to 0.
     */
    private void toggle(final boolean visible, final boolean animate, boolean force) {
        if (mVisible != visible || force) {
            mVisible = visible;
            int height = scvExample.getHeight();
            // mVisible is already updated at this point, so a later call for the same state is
            // ignored while the deferred call is still pending.
            if (height == 0 && !force) {
                // Not laid out yet: retry once the view is about to be drawn
                ViewTreeObserver vto = scvExample.getViewTreeObserver();
                // If the observer is no longer alive, no listener is added and the code falls
                // through, so the translation is applied using a height of 0.
                if (vto.isAlive()) {
                    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            ViewTreeObserver currentVto = scvExample.getViewTreeObserver();
                            if (currentVto.isAlive()) {
                                // Removing the listener first makes the deferred toggle run only
                                // once.
                                currentVto.removeOnPreDrawListener(this);
                            }
                            // force skips both the state check and the zero-height check, so this
                            // call always applies a translation, even if the height is still 0.
                            toggle(visible, animate, true);
                            // Returning true lets this frame draw.
                            return true;
                        }
                    });
                    return;
                }
            }

            int translationY;
            if (visible) {
                translationY = 0;
            } else {
                translationY = height + getMarginBottom();
            }

            // Animates over 200 ms with an accelerate-decelerate curve through the nineoldandroids
            // animator; otherwise the offset is set in one step.
            if (animate) {
                ViewPropertyAnimator.animate(FreeEstimateFrameFragment.getInstance().getBottom())
                        .setInterpolator(mInterpolator)
                        .setDuration(TRANSLATE_DURATION_MILLIS)
                        .translationY(translationY);
            } else {
                ViewHelper.setTranslationY(FreeEstimateFrameFragment.getInstance().getBottom(), translationY);
            }
            hasHoneycombApi();
        }
    }

    private boolean hasHoneycombApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Sends down-scrolls to show() and up-scrolls to hide(), then to an optional direction
     * listener. Raw scroll changes reach the optional mOnScrollChangedListener before the base
     * class handles them.
     */
    private class ScrollViewScrollDetectorImpl extends ScrollViewScrollDetector {
        private ScrollDirectionListener mScrollDirectionListener;
        private ObservableScrollView.OnScrollChangedListener mOnScrollChangedListener;

        private void setScrollDirectionListener(ScrollDirectionListener scrollDirectionListener) {
            mScrollDirectionListener = scrollDirectionListener;
        }

        public void setOnScrollListener(ObservableScrollView.OnScrollChangedListener onScrollChangedListener) {
            mOnScrollChangedListener = onScrollChangedListener;
        }

        @Override
        public void onScrollDown() {
            Example.this.show();
            if (mScrollDirectionListener != null) {
                mScrollDirectionListener.onScrollDown();
            }
        }

        @Override
        public void onScrollUp() {
            Example.this.hide();
            if (mScrollDirectionListener != null) {
                mScrollDirectionListener.onScrollUp();
            }
        }

        @Override
        public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
            if (mOnScrollChangedListener != null) {
                mOnScrollChangedListener.onScrollChanged(who, l, t, oldl, oldt);
            }
            super.onScrollChanged(who, l, t, oldl, oldt);
        }
    }
}
