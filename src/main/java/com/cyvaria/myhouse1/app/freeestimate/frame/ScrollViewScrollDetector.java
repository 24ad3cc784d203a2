package com.cyvaria.myhouse1.app.freeestimate.frame;

import android.widget.ScrollView;

/**
 * Turns ScrollView scroll positions into directions. A move of more than the threshold since the
 * last position calls onScrollUp when the content moves up (t grows) and onScrollDown otherwise.
 */
public abstract class ScrollViewScrollDetector implements ObservableScrollView.OnScrollChangedListener {

    private int mLastScrollY;
    private int mScrollThreshold;

    public abstract void onScrollUp();

    public abstract void onScrollDown();

    @Override
    public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
        if (Math.abs(t - mLastScrollY) > mScrollThreshold) {
            if (t > mLastScrollY) {
                onScrollUp();
            } else {
                onScrollDown();
            }
        }
        mLastScrollY = t;
    }

    public void setScrollThreshold(int scrollThreshold) {
        mScrollThreshold = scrollThreshold;
    }
}
