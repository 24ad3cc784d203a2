/*
 * Builds a screen with a paged list of example items backed by the shared app.examples list, a
 * digit-box size counter, a one-line latest-request summary, and two auto-scrolling banner pagers
 * filtered out of app.banners by type code. onCreateView wires all of it. The inner scroll
 * detector drives paging through addItems, which appends the next server page to app.examples and
 * refreshes the adapter. The same detector slides the host frame's bottom view and hides the
 * banners away from the top. The fields moreNum, dataYn and mLockListView together decide when
 * another page may be fetched. Item taps store the choice in app.example, bump its count and ask
 * MainActivity to switch fragments.
 */
package com.cyvaria.myhouse1.app.freeestimate.examples;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.jakewharton.salvage.RecyclingPagerAdapter;
import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.freeestimate.frame.AbsListViewScrollDetector;
import com.cyvaria.myhouse1.app.freeestimate.frame.FreeEstimateFrameFragment;
import com.cyvaria.myhouse1.app.freeestimate.frame.ScrollDirectionListener;
import com.cyvaria.myhouse1.app.main.MainActivity;
import com.cyvaria.myhouse1.app.model.Example;
import com.cyvaria.myhouse1.app.net.ExampleServiceImp;
import com.cyvaria.myhouse1.app.util.JSONParser;
import com.cyvaria.myhouse1.base.fragment.BaseFragment;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.util.AnalyticsUtil;
import com.cyvaria.myhouse1.util.TypeUtil;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

public class Examples extends BaseFragment
	implements AbsListView.OnScrollListener, ObservableScrollViewCallbacks {

	private static final String TAG = Examples.class.getName();

	/**
	 * Lazily created shared instance; getInstance returns the same fragment object on every later
	 * call, so its fields (page counter, end-of-data flag) carry over between uses.
	 */
	static Examples instance;
	public static Examples getInstance() {
		if (instance == null) {
			instance = new Examples();
		}
		return instance;
	}

	View view;

	ExamplesAdapt adapter;
	boolean mLockListView;

	/**
	 * Page number of the last requested page. It starts at 1 and is incremented before each
	 * addItems call, so the first extra request asks for page 2.
	 */
	int moreNum = 1;

	/**
	 * Cleared once a fetch returns an empty page; after that, scrolling to the end no longer
	 * starts requests.
	 */
	boolean dataYn = true;
	ProgressDialog pdialog;
	JSONParser jParser = new JSONParser();

	ImageRecyclingPagerAdapter bannerAdapt;
	ImageRecyclingPagerAdapter bannerAdapt2;
	AutoScrollViewPager bannerViewPager;
	AutoScrollViewPager bannerViewPager2;
	LinearLayout layout;

	TextView estimateStatusLast;
	TextView estimateStatusSize;

	ObservableListView vExamples;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_examples,container, false);

		// The adapter reads app.examples directly, so items appended to that list by addItems show
		// after notifyDataSetChanged without rebuilding the adapter.
		adapter = new ExamplesAdapt(context , app.examples, imageLoader);

		vExamples = (ObservableListView) view.findViewById(R.id.exampleofconstruction_list);
		vExamples.setScrollViewCallbacks(this);
		vExamples.setAdapter(adapter);
		vExamples.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions map one-to-one onto app.examples because the list has no header views
				// added here.
				app.example = app.examples.get(position);

				update(String.valueOf(TypeUtil.toInt(app.example.get("id"))));

				// The count is bumped locally so the list shows the new value at once; it is read
				// through toInt and stored back as a double, so a count of 7 becomes 8.0.
				double cnt = TypeUtil.toInt(app.example.get("cnt"));
				app.example.put("cnt", cnt + 1);

				MainActivity act = (MainActivity) getActivity();
				act.fragmentReplace(app.EXAMPLE_VID);
				AnalyticsUtil.logEventExample(app);
			}
		});

		// 결과 배열을 돌면서 인테리어 평수를 만들어 낸다
		String size = String.valueOf(
				toInt(app.estimateStatus.get("size")));
		// One white box is added per digit of the size value, so a size of 32 yields two boxes
		// showing 3 and 2. removeAllViews keeps boxes from piling up when the view is recreated.
		LinearLayout layout = (LinearLayout)view.findViewById(R.id.estimate_status_size_layout);
		layout.removeAllViews();
		layout.setPadding(4, 0, 4, 0);

		for (int i = 0; i < size.length(); i ++) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(6, 0, 6, 0);
			TextView text = new TextView(context);
			text.setLayoutParams(params);
			text.setBackgroundColor(getResources().getColor(R.color.white));
			text.setPadding(14, 0, 14, 0);
			text.setText(String.valueOf(size.charAt(i)));
			layout.addView(text);
		}

		// 예약인테리어 마지막 신청
		estimateStatusLast = (TextView)view.findViewById(R.id.estimate_status_last);
		// Requires app.estimateStatus to hold a non-empty houses list; the summary line uses only
		// the first entry.
		final List<Map<String, Object>> houses = (List<Map<String, Object>>)app.estimateStatus.get("houses");
		Map<String, Object> data = houses.get(0);

		final String buildingType = String.valueOf(data.get("building_type"));
		final String stateId = replaceState((String) data.get("state_id"));
		final String cityId = String.valueOf(data.get("city_id"));
		final String interiorScale = String.valueOf(data.get("interior_scale"));
		final String ownerName = replaceOwnerName((String) data.get("owner_name"));

		estimateStatusLast.setText(buildingType + " / " + stateId + " " +
				cityId + " / " + interiorScale + " / " + ownerName);

		estimateStatusLast.setEllipsize(TextUtils.TruncateAt.END);
		estimateStatusLast.setSingleLine();

		this.layout = (LinearLayout)view.findViewById(R.id.estimate_status_layout);
		this.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayDialog(houses);
			}
		});

		// 인테리어 예약 배너(뷰페이저)
		app.examplesBanners = new ArrayList<Map<String, Object>>();
		// Rebuilds the first banner list from scratch on each view creation, keeping only banners
		// whose type code matches exactly.
		for (int i = 0; i < app.banners.size(); i ++) {
			Map<String, Object> banner = app.banners.get(i);
			if ("APP_EXAMPLES_BANNER".equals((String) banner.get("banner_type_code"))) {
				app.examplesBanners.add(banner);
			}
		}
		bannerViewPager = (AutoScrollViewPager) view.findViewById(R.id.examples_banner_viewpager);
		bannerAdapt = new ImageRecyclingPagerAdapter(getChildFragmentManager(), app.examplesBanners.size());
		// Only two or more banners get the endless loop and auto scroll; a single banner (or none)
		// uses a plain adapter with that many pages.
		if (app.examplesBanners.size() > 1) {
			bannerViewPager.setAdapter(bannerAdapt.setInfiniteLoop(true));
			bannerViewPager.setInterval(5000);
			bannerViewPager.startAutoScroll();
			// Starts near the middle of the huge virtual page range on a multiple of the banner
			// count, so getPosition maps it to banner 0 and the user can swipe both ways. With 2
			// banners: 1073741823 % 2 = 1, start 1073741822, and 1073741822 % 2 = 0.
			bannerViewPager.setCurrentItem(Integer.MAX_VALUE / 2 - (Integer.MAX_VALUE / 2 % app.examplesBanners.size()));
			bannerViewPager.setSwipeScrollDurationFactor(5.0);
		} else {
			bannerViewPager.setAdapter(bannerAdapt.setInfiniteLoop(false));
		}

		// 인테리어 예약 배너2(뷰페이저)
		app.examplesBanners2 = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < app.banners.size(); i ++) {
			Map<String, Object> banner = app.banners.get(i);
			if ("APP_EXAMPLES_BANNER_2".equals((String) banner.get("banner_type_code"))) {
				app.examplesBanners2.add(banner);
			}
		}
		bannerViewPager2 = (AutoScrollViewPager) view.findViewById(R.id.examples_banner_viewpager2);
		bannerAdapt2 = new ImageRecyclingPagerAdapter(getChildFragmentManager(), app.examplesBanners2.size());
		if (app.examplesBanners2.size() > 1) {
			bannerViewPager2.setAdapter(bannerAdapt2.setInfiniteLoop(true));
			bannerViewPager2.setInterval(5000);
			bannerViewPager2.startAutoScroll();
			bannerViewPager2.setCurrentItem(Integer.MAX_VALUE / 2 - (Integer.MAX_VALUE / 2 % app.examplesBanners2.size()));
			bannerViewPager2.setSwipeScrollDurationFactor(5.0);
		} else {
			bannerViewPager2.setAdapter(bannerAdapt2.setInfiniteLoop(false));
		}

		vExamples.setOnScrollListener(this);

		// Both flags start true so the first hide() in onResume differs from the current state and
		// actually runs.
		mVisible = true;
		bVisible = true;
		// The detector becomes the list's scroll listener, replacing the one set just above, so
		// paging, bottom-bar and banner logic all run from its onScroll.
		AbsListViewScrollDetectorImpl scrlDetector = new AbsListViewScrollDetectorImpl();
		scrlDetector.setScrollDirectionListener(new ScrollDirectionListener() {
			@Override
			public void onScrollUp() {
			}

			@Override
			public void onScrollDown() {
			}
		});
		scrlDetector.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});
		scrlDetector.setListView(vExamples);
		scrlDetector.setScrollThreshold(mScrollThreshold);
		vExamples.setOnScrollListener(scrlDetector);

		return view;
	}

	@Override
	public void onResume() {
		// fragId is set before super.onResume so shared code reading it sees this screen.
		app.fragId = app.EXAMPLES_VID;
		Log.d(TAG, "onResume: " + String.format("pageId[%d], fragId[%d]",
				app.pageId, app.fragId));
		super.onResume();

		// hide then show forces a real toggle, since show alone is a no-op while mVisible is
		// already true; this brings the bottom bar back if it was slid away earlier.
		hide();
		show();
		// Analytics
		AnalyticsUtil.setCurrentScreenFragmentExamples
			(app, getActivity(), this, app.PAGE_EXAMPLES, app.EXAMPLES_VID);
	}

	/**
	 * Sets the lock before starting the task, so further scroll events cannot start a second
	 * request for the same page.
	 */
	private void addItems() {
		mLockListView = true;
		// more json data
		new AsyncTask<String, Void, Boolean>() {
			List<Map<String, Object>> examples;

			@Override
			protected Boolean doInBackground(String... params) {
				String					args;
				Boolean					rtnVal;

				// The query carries the current page number plus the region and store selections
				// held on the app object.
				args = "?page=" + String.valueOf(moreNum) +
						"&state_id=" + app.selectedSido + "&store_id=" + app.selectedStore;
				examples = jParser.getListObject(
						app.baseUrl + "api/v1/examples/" + args);
				rtnVal = true;

				return rtnVal;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				Boolean					rtnVal;

				// A null result is treated as an empty page. An empty page adds nothing, skips
				// the adapter refresh and ends the paging of this list.
				if (examples == null) {
					examples = new ArrayList<Map<String, Object>>();
				}
				if (examples.size() != 0) {
					rtnVal = true;
					for (Map<String, Object> map : examples) {
						app.examples.add(map);
					}
				} else {
					rtnVal = false;
					dataYn = false;
				}
				// The dialog is shown after execute returns, but onPostExecute runs on the main
				// thread, which is still busy inside addItems, so show always happens before this
				// dismiss.
				pdialog.dismiss();
				mLockListView = false;
				if (rtnVal) adapter.notifyDataSetChanged();
			}
		}.execute(null, null, null);

		// The dialog is only shown while more data is expected.
		if (dataYn) {
			pdialog = new ProgressDialog(context);
			pdialog.setCancelable(false);
			pdialog.setIndeterminate(true);
			pdialog.setMessage(getResources().getString(R.string.msg_load_more_examples));
			pdialog.show();
		}
	}
	
	/**
	 * The view count is sent to the server only when the ANALYTICS_ON app flag is set; failures
	 * are logged and do not affect the local count already bumped.
	 */
	private void update(String idVal) {
		if (MyHouseApp.getAppDataForBool("ANALYTICS_ON")) {
			ExampleServiceImp svc = new ExampleServiceImp(context);
			svc.regExamplePut("id", idVal, new BaseAHttpResHandler(Example.class) {
				@Override
				public void onSuccess(Object o) {
					super.onSuccess(o);
				}

				@Override
				public void onFailure(Throwable e) {
					super.onFailure(e);
					Log.e("UpdateExampleCnt", "Put onFailure : " + e.toString());
				}
			});
		}
	}

	/**
	 * One adapter class serves both banner pagers; getView decides which banner list to read from
	 * the id of the container it is rendering into.
	 */
	private class ImageRecyclingPagerAdapter extends RecyclingPagerAdapter {
		private int NUM_PAGES;
		private int page;
		private String mImgUrl;
		private boolean isInfiniteLoop;
		private DisplayImageOptions options;

		public ImageRecyclingPagerAdapter(FragmentManager fm, int numPages) {
			isInfiniteLoop = false;
			this.NUM_PAGES = numPages;

			options = new DisplayImageOptions.Builder()
					.resetViewBeforeLoading(true)
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
					.displayer(new FadeInBitmapDisplayer(1000) {
						@Override
						public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
							// Images already in the memory cache are set directly so recycled
							// pages do not fade in again on every swipe; other sources get the
							// one-second fade.
							if (loadedFrom != LoadedFrom.MEMORY_CACHE) {
								super.display(bitmap, imageAware, loadedFrom);
							} else {
								imageAware.setImageBitmap(bitmap);
							}
						}
					}).cacheInMemory(true)
					.cacheOnDisc(true)
					.build();
		}

		/**
		 * In loop mode the virtual position wraps by the banner count, e.g. position 1073741823
		 * with 3 banners gives page 0; otherwise the position is used as is.
		 */
		public int getPosition(int position) {
			page = isInfiniteLoop ? position % NUM_PAGES : position;
			return page;
		}

		@Override
		public int getCount() {
			// Integer.MAX_VALUE pages make the loop effectively endless; getPosition folds each
			// page back into the real range.
			return isInfiniteLoop ? Integer.MAX_VALUE : NUM_PAGES;
		}

		@Override
		public View getView(final int position, View view, ViewGroup container) {
			ViewHolder holder;

			if (view == null) {
				holder = new ViewHolder();

				holder.imageView = new ImageView(context);
				view = holder.imageView;
				((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			final Map<String,Object> banner;
			// Compares the container's resource entry name, so renaming the first pager's id in
			// the layout would send both pagers to the second list.
			if (getResources().getResourceEntryName(container.getId())
					.equalsIgnoreCase("examples_banner_viewpager")) {
				banner = app.examplesBanners.get(getPosition(position));
			} else {
				banner = app.examplesBanners2.get(getPosition(position));
			}
			Map<String,Object> photo;
			photo = (Map<String,Object>)banner.get("photo");
			photo = (Map<String,Object>)photo.get("photo");
			final String url = (String)photo.get("url");
			// Banner images sit at photo.photo.url in the banner map, and the url is relative to
			// app.baseUrl.
			mImgUrl = app.baseUrl + url;

			imageLoader.displayImage(mImgUrl, holder.imageView, options);

			// A banner with a link opens the server's banner endpoint for its id in an external
			// viewer; otherwise a banner with pictures opens the in-app popup; a banner with
			// neither gets no click handler here.
			if (StringUtils.hasLength((String) banner.get("link"))) {
				holder.imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Uri uri;
						Intent intent;
			 			uri = Uri.parse(app.baseUrl + "api/v1/banners/:id"
			 					.replace(":id", String.valueOf(TypeUtil.toInt(banner.get("id")))));
						intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
			 			AnalyticsUtil.logEventAd(app, banner);
					}
				});
			} else if (((List)banner.get("pictures")).size() > 0) {
				// The banner is fetched again in the background, stored in app.banner for the
				// popup to read, and the popup opens at the virtual pager position.
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						asyncGetBanner(String.valueOf
								(TypeUtil.toInt(banner.get("id"))));
						app.banner = banner;
						((MainActivity) context).openBannerPopImage(position,1);
						AnalyticsUtil.logEventAd(app, banner);
					}
				});
			}

			return view;
		}

		private class ViewHolder {
			ImageView imageView;
		}
		
		/**
		 * Runs the request on AsyncTask's shared executor; the returned map is not kept.
		 */
		private void asyncGetBanner(final String bannerId) {
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					jParser.getMapString(
							app.baseUrl + "api/v1/banners/:id".replace(":id", bannerId));
				}
			});
		}

		public boolean isInfiniteLoop() {
			return this.isInfiniteLoop;
		}

		/**
		 * Returns the adapter itself so the call can be chained into setAdapter.
		 */
		public ImageRecyclingPagerAdapter setInfiniteLoop(boolean isInfiniteLoop) {
			this.isInfiniteLoop = isInfiniteLoop;
			return this;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Loads the next page when the last visible row is the last item, e.g. first 12 + visible
		// 8 == 20 items, and no request is in flight.
		if (dataYn) {
			// 목록 끝에 도달하면 다음 페이지를 불러온다
			if (firstVisibleItem + visibleItemCount == app.examples.size()
					&& !mLockListView) {
				moreNum++;
				addItems();
			}
		} else {
			Log.i("debug", "dataYn: " + dataYn);
		}
	}

	private int mLastFirstVisibleItem;
	private boolean mVisible;
	private boolean bVisible;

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
	 * Slides the host frame's bottom view out by the list height or back to 0. The force flag
	 * skips the state check and is used by the deferred retry.
	 */
	private void toggle(final boolean visible, final boolean animate, boolean force) {
		if (mVisible != visible || force) {
			mVisible = visible;
			int height = vExamples.getHeight();
			// Before layout the list height is 0, so the move is postponed to the next pre-draw,
			// then rerun with force so the already updated mVisible does not block it.
			if (height == 0 && !force) {
				ViewTreeObserver vto = vExamples.getViewTreeObserver();
				if (vto.isAlive()) {
					vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							ViewTreeObserver currentVto = vExamples.getViewTreeObserver();
							if (currentVto.isAlive()) {
								currentVto.removeOnPreDrawListener(this);
							}
							toggle(visible, animate, true);
							return true;
						}
					});
					return;
				}
			}
			// Hiding moves the view down by the list height plus its bottom margin, e.g. 800 + 16
			// = 816 pixels; showing returns it to 0.
			int translationY = visible ? 0 : height + getMarginBottom();
			if (animate) {
				ViewPropertyAnimator.animate(FreeEstimateFrameFragment.getInstance().getBottom()).setInterpolator(mInterpolator).setDuration(TRANSLATE_DURATION_MILLIS).translationY(translationY);
			} else {
				ViewHelper.setTranslationY(FreeEstimateFrameFragment.getInstance().getBottom(), translationY);
			}
			hasHoneycombApi();
		}
	}

	/**
	 * Same deferred slide logic as toggle, applied to the first banner pager and tracked by
	 * bVisible.
	 */
	private void toggleBanner(final boolean visible, final boolean animate, boolean force) {
		if (bVisible != visible || force) {
			bVisible = visible;
			int height = vExamples.getHeight();
			if (height == 0 && !force) {
				ViewTreeObserver vto = vExamples.getViewTreeObserver();
				if (vto.isAlive()) {
					vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							ViewTreeObserver currentVto = vExamples.getViewTreeObserver();
							if (currentVto.isAlive()) {
								currentVto.removeOnPreDrawListener(this);
							}
							toggleBanner(visible, animate, true);
							return true;
						}
					});
					return;
				}
			}
			int translationY = visible ? 0 : height + getMarginBottom();
			if (animate) {
				ViewPropertyAnimator.animate(bannerViewPager).setInterpolator(mInterpolator).setDuration(TRANSLATE_DURATION_MILLIS).translationY(translationY);
			} else {
				ViewHelper.setTranslationY(bannerViewPager, translationY);
			}
			hasHoneycombApi();
		}
	}

	/**
	 * Returns 0 when the list's layout params carry no margins.
	 */
	private int getMarginBottom() {
		int marginBottom = 0;
		final ViewGroup.LayoutParams lp = vExamples.getLayoutParams();
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			marginBottom = ((ViewGroup.MarginLayoutParams) lp).bottomMargin;
		}
		return marginBottom;
	}

	@Override
	public void onScrollChanged(int i, boolean b, boolean b1) {
	}

	@Override
	public void onDownMotionEvent() {}

	/**
	 * An upward scroll gesture hides the activity's action bar and a downward one shows it. The
	 * isShowing checks avoid repeating a call that would change nothing.
	 */
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		final ActionBar ab = ((MainActivity)context).getSupportActionBar();
		if (scrollState == ScrollState.UP) {
			if (ab.isShowing()) {
				ab.hide();
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (!ab.isShowing()) {
				ab.show();
			}
		}
	}

	private boolean hasHoneycombApi() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	private static final int TRANSLATE_DURATION_MILLIS = 200;

	private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();

	private int mScrollThreshold = 20;

	/**
	 * Lists every house entry as one table row of date, building type, region, scale and masked
	 * owner name.
	 */
	private void displayDialog(List<Map<String, Object>> houses) {
		int i;
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 타이틀바 제거
		dialog.setContentView(R.layout.dialog_estimate_status);

		TableLayout layout = (TableLayout) dialog.findViewById(R.id.dialog_estimate_status_table);

		for (i = 0; i < houses.size(); i ++) {
			TableRow row = new TableRow(context);
			row.setLayoutParams(new TableLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

			TextView tv_created = new TextView(context);
			// Keeps characters 2 to 9 of created_at: first the leading ten characters, then drops
			// the first two. The value must be at least ten characters long.
			tv_created.setText(((String) houses.get(i).get("created_at")).substring(0,10).substring(2));
			tv_created.setGravity(Gravity.CENTER_HORIZONTAL);
			tv_created.setPadding(0, 4, 0, 4);
			row.addView(tv_created);

			TextView tv_building = new TextView(context);
			tv_building.setText((String) houses.get(i).get("building_type"));
			tv_building.setGravity(Gravity.CENTER_HORIZONTAL);
			tv_building.setPadding(0, 4, 0, 4);
			row.addView(tv_building);

			TextView tv_region = new TextView(context);
			tv_region.setText(replaceState((String) houses.get(i).get("state_id"))
					+ " " + (String) houses.get(i).get("city_id"));
			tv_region.setGravity(Gravity.CENTER_HORIZONTAL);
			tv_region.setPadding(0, 4, 0, 4);
			row.addView(tv_region);

			TextView tv_scale = new TextView(context);
			// The listed word is removed from the scale text to keep the column short.
			tv_scale.setText(((String) houses.get(i).get("interior_scale")).replace("공사",""));
			tv_scale.setGravity(Gravity.CENTER_HORIZONTAL);
			tv_scale.setPadding(0, 4, 0, 4);
			row.addView(tv_scale);

			TextView tv_owner_name = new TextView(context);
			tv_owner_name.setText(replaceOwnerName((String) houses.get(i).get("owner_name")));
			tv_owner_name.setGravity(Gravity.CENTER_HORIZONTAL);
			tv_owner_name.setPadding(0, 4, 0, 4);
			row.addView(tv_owner_name);

			layout.addView(row);
		}

		dialog.show();

	}

	/**
	 * Removes each listed alternative wherever it occurs in the state name, leaving a shorter
	 * region label; state must not be null.
	 */
	private String replaceState(String state) {
		return state.replaceAll("특별시|광역시|특별자치|청|라|상|도", "");
	}

	/**
	 * The fixed marker value is returned as is. Other names keep only their first character
	 * followed by placeholder marks: two for a three-letter name, three for four letters, and two
	 * for five or more. One-letter or empty names come back unchanged.
	 */
	private String replaceOwnerName(String owner_name) {
		if (owner_name.equals("익명"))
			return owner_name;
		if (owner_name.length() == 2)
			return owner_name.charAt(0) + "ㅇ";
		else if (owner_name.length() == 3)
			return owner_name.charAt(0) + "ㅇㅇ";
		else if (owner_name.length() == 4)
			return owner_name.charAt(0) + "ㅇㅇㅇ";
		else if (owner_name.length() >= 5)
			return owner_name.charAt(0) + "ㅇㅇ";
		return owner_name;
	}

	/**
	 * Extends the shared scroll detector: it forwards each event to the optional listener, then to
	 * the superclass, and adds paging and banner visibility on top.
	 */
	private class AbsListViewScrollDetectorImpl extends AbsListViewScrollDetector {

		private ScrollDirectionListener mScrollDirectionListener;
		private AbsListView.OnScrollListener mOnScrollListener;

		private void setScrollDirectionListener(ScrollDirectionListener scrollDirectionListener) {
			mScrollDirectionListener = scrollDirectionListener;
		}

		public void setOnScrollListener(OnScrollListener onScrollListener) {
			mOnScrollListener = onScrollListener;
		}

		/**
		 * A downward scroll shows the bottom bar and an upward one hides it, before the optional
		 * listener is told.
		 */
		@Override
		public void onScrollDown() {
			show();
			if(mScrollDirectionListener != null)
				mScrollDirectionListener.onScrollDown();
		}

		@Override
		public void onScrollUp() {
			hide();
			if(mScrollDirectionListener != null)
				mScrollDirectionListener.onScrollUp();
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// The wrapped listener runs before the superclass so it sees each event first.
			if (mOnScrollListener != null)
				mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

			// Same end-of-list paging rule as the fragment's own onScroll, guarded by dataYn and
			// the in-flight lock.
			if (dataYn) {
				// 목록 끝에 도달하면 다음 페이지를 불러온다
				if (firstVisibleItem + visibleItemCount == app.examples.size()
						&& !mLockListView) {
					moreNum++;
					addItems();
				}
			} else {
				Log.i("debug", "dataYn: " + dataYn);
			}

			// 맨 위에 도달했을 때 보이게 처리
			if (view.getFirstVisiblePosition() == 0) {
				// Both banners stay visible only while the first list row is on screen; any scroll
				// past it removes them from the layout with GONE.
				bannerViewPager.setVisibility(View.VISIBLE);
				bannerViewPager2.setVisibility(View.VISIBLE);
			} else {
				bannerViewPager.setVisibility(View.GONE);
				bannerViewPager2.setVisibility(View.GONE);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Forwarded first, then handed to the superclass, matching the order used in onScroll.
			if (mOnScrollListener != null)
				mOnScrollListener.onScrollStateChanged(view, scrollState);
			super.onScrollStateChanged(view, scrollState);
		}
	}

}
