package com.cyvaria.myhouse1.app.freeestimate.frame;

import android.view.View;
import android.widget.AbsListView;

/**
 * Turns list scroll positions into directions. While the first visible row stays the same, a move
 * of its top by more than the threshold decides; when the first visible row changes, its index
 * decides. Moving further down the list calls onScrollUp, moving back calls onScrollDown.
 */
public abstract class AbsListViewScrollDetector implements AbsListView.OnScrollListener {

    private int mLastScrollY;
    private int mPreviousFirstVisibleItem;
    private AbsListView mListView;
    private int mScrollThreshold;

    public abstract void onScrollUp();

    public abstract void onScrollDown();

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount == 0) return;
        if (firstVisibleItem == mPreviousFirstVisibleItem) {
            int newScrollY = getTopItemScrollY();
            if (Math.abs(mLastScrollY - newScrollY) > mScrollThreshold) {
                if (mLastScrollY > newScrollY) {
                    onScrollUp();
                } else {
                    onScrollDown();
                }
            }
            mLastScrollY = newScrollY;
        } else {
            if (firstVisibleItem > mPreviousFirstVisibleItem) {
                onScrollUp();
            } else {
                onScrollDown();
            }
            mLastScrollY = getTopItemScrollY();
            mPreviousFirstVisibleItem = firstVisibleItem;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public void setScrollThreshold(int scrollThreshold) {
        mScrollThreshold = scrollThreshold;
    }

    /**
     * The list whose first child's top is measured.
     */
    public void setListView(AbsListView listView) {
        mListView = listView;
    }

    private int getTopItemScrollY() {
        if (mListView == null) return 0;
        View topChild = mListView.getChildAt(0);
        return topChild == null ? 0 : topChild.getTop();
    }
}
