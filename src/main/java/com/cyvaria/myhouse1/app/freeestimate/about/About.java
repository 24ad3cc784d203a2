/*
 * Shows the about screen as a list backed by AboutAdapt and slides the bottom bar of
 * FreeEstimateFrameFragment out of view and back as the list scrolls. onCreateView wires a scroll
 * detector whose up and down callbacks call hide and show. Both funnel into toggle, which keeps
 * the requested state in mVisible and animates the bar's translationY. When the list has not been
 * laid out yet, toggle waits for the next pre-draw pass and then repeats itself with force set.
 * onResume runs hide and then show, so the bar is brought back into view whenever the screen
 * returns.
 */
package com.cyvaria.myhouse1.app.freeestimate.about;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.freeestimate.frame.AbsListViewScrollDetector;
import com.cyvaria.myhouse1.app.freeestimate.frame.FreeEstimateFrameFragment;
import com.cyvaria.myhouse1.app.freeestimate.frame.ObservableScrollView;
import com.cyvaria.myhouse1.app.freeestimate.frame.ScrollDirectionListener;
import com.cyvaria.myhouse1.base.fragment.BaseFragment;
import com.cyvaria.myhouse1.util.AnalyticsUtil;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class About extends BaseFragment{
	View view;
	ListView listview;
	ImageView img;
	ImageView btn;
	
	private static final String TAG = "com.cyvaria.myhouse1.app.freeestimate.about.About";

	
	  ObservableScrollView scvAbout;
	  private static final int TRANSLATE_DURATION_MILLIS = 200;
	  private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
	  /**
	   * Tracks the last state requested from toggle, not the bar's on-screen position; it changes
	   * before any deferred or animated move finishes.
	   */
	  private boolean mVisible;
	  

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.fragment_about, container, false);
		// Records in the shared app object that this screen is the one now shown.
		app.fragId = app.ABOUT_VID;
		listview = (ListView) view.findViewById(R.id.about_list);
		  
		  AboutAdapt adapter = new AboutAdapt(this.getActivity(), listview, imageLoader);
		  // Adds the single entry the adapter needs to produce its one row.
		  adapter.addWarranty();
		  listview.setAdapter(adapter);
		  // Starts as visible, so the first hide call actually moves the bar.
		  mVisible=true;
		
		  AbsListViewScrollDetectorImpl scrollDetector = new AbsListViewScrollDetectorImpl();
		  // Both callbacks are empty; the bar is moved by AbsListViewScrollDetectorImpl itself
		  // before these are called.
		  scrollDetector.setScrollDirectionListener(new ScrollDirectionListener() {

	            @Override
	            public void onScrollDown() {
	            }

	            @Override
	            public void onScrollUp() {
	            }
	        });
		  // It's also possible to specify an instance of OnScrollListener which will get onScrollStateChanged callbacks.
		  // The same methods will also get called as AbsListView.OnScrollListener interface.
		  scrollDetector.setOnScrollListener(new AbsListView.OnScrollListener() {

	            @Override
	            public void onScrollStateChanged(AbsListView view, int scrollState) {

	            }

	            @Override
	            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	            }
	        });
		  scrollDetector.setListView(listview);
		  // mScrollThreshold has a field initializer of 20, which runs at construction, so it is
		  // already set here even though it is declared further down.
		  scrollDetector.setScrollThreshold(mScrollThreshold);
		  // Sets the detector to be triggered for listview scroll events.
		  listview.setOnScrollListener(scrollDetector);
		  
		return view;
	}



	@Override
	public void onResume() {
		super.onResume();
		// With mVisible true, hide flips it to false and starts moving the bar off, then show
		// flips it back and sends the bar to translation 0. If the list has no height yet, both
		// moves are queued for the next pre-draw instead.
		hide();
		show();
		AnalyticsUtil.setCurrentScreenFragmentAbout(app, this.getActivity(), this);
	}  
	
	private void alert(String message) {
		new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.app_name)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.create().show();
	}
	
    /**
     * Adds the bar movement on top of the base detector and forwards each callback to the optional
     * listeners set on it.
     */
    private class AbsListViewScrollDetectorImpl extends AbsListViewScrollDetector {

        private ScrollDirectionListener mScrollDirectionListener;
        private AbsListView.OnScrollListener mOnScrollListener;

        private void setScrollDirectionListener(ScrollDirectionListener scrollDirectionListener) {
            mScrollDirectionListener = scrollDirectionListener;
        }

        public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
            mOnScrollListener = onScrollListener;
        }

        @Override
        public void onScrollDown() {
            About.this.show();
        	if (mScrollDirectionListener != null) {
                mScrollDirectionListener.onScrollDown();
            }
        }

        @Override
        public void onScrollUp() {
            About.this.hide();
        	if (mScrollDirectionListener != null) {
                mScrollDirectionListener.onScrollUp();
            }
        }

        @Override
        public void onScroll(final AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mOnScrollListener != null) {
                mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            // Forwarded to the optional listener first, then passed on to the base detector.
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mOnScrollListener != null) {
                mOnScrollListener.onScrollStateChanged(view, scrollState);
            }
            super.onScrollStateChanged(view, scrollState);
        }
    }
  private boolean hasHoneycombApi() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
  }
  /**
   * Returns 0 when the list's layout params carry no margins, so the hidden offset is then just
   * the list height.
   */
  private int getMarginBottom() {
      int marginBottom = 0;
      final ViewGroup.LayoutParams layoutParams = listview.getLayoutParams();
      if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
          marginBottom = ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin;
      }
      return marginBottom;
  }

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

	  private int mScrollThreshold = 20;
  /**
   * force skips both the state check and the zero-height deferral; only the pre-draw callback
   * passes true.
   */
  private void toggle(final boolean visibility, final boolean animate, boolean force) {
      // Repeated calls for the state already requested do nothing, which also keeps a second
      // pre-draw listener from being queued while one is pending.
      if (mVisible != visibility || force) {
          mVisible = visibility;
          int height = listview.getHeight();
          // A height of 0 means the list is not measured yet, so the offset would be wrong; the
          // move is retried once layout is done.
          if (height == 0 && !force) {
              ViewTreeObserver vto = listview.getViewTreeObserver();
              if (vto.isAlive()) {
                  vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                      @Override
                      public boolean onPreDraw() {
                          ViewTreeObserver currentVto = listview.getViewTreeObserver();
                          if (currentVto.isAlive()) {
                              // Removed first so the listener runs only once; the forced toggle
                              // then uses the measured height.
                              currentVto.removeOnPreDrawListener(this);
                          }
                          toggle(visibility, animate, true);
                          // Returning true lets the pending frame draw.
                          return true;
                      }
                  });
                  return;
              }
          }
          // The hidden offset is the list height plus its bottom margin, e.g. a height of 900 and
          // a margin of 20 give 920 px downward; visible is 0. The offset is measured on the list
          // but applied to the frame's bottom view.
          int translationY = visibility ? 0 : height + getMarginBottom();
          if (animate) {
              // A new call sends the bar toward the new translation from wherever it currently is,
              // with the same duration and interpolator.
              ViewPropertyAnimator.animate(FreeEstimateFrameFragment.getInstance().getBottom()).setInterpolator(mInterpolator).setDuration(TRANSLATE_DURATION_MILLIS)
			              .translationY(translationY);
          } else {
			ViewHelper.setTranslationY(FreeEstimateFrameFragment.getInstance().getBottom(), translationY);
          }
          hasHoneycombApi();
      }
  }

}
