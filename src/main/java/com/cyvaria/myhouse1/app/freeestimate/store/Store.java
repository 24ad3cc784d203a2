/*
 * Shows one store's detail page, built from the shared app.store map: a 200sp header photo, the
 * name, a tappable homepage, the address, a call button and a list of the store's example works.
 * Tapping a list row loads that example in the background into app.example and asks MainActivity
 * to switch to the example screen. The call button opens a dialog that registers the call with the
 * server and then starts a phone call. While the list scrolls, the header photo shows only at the
 * top, and the scroll detector slides the frame fragment's bottom view in or out through toggle
 * and the shared mVisible flag.
 */
package com.cyvaria.myhouse1.app.freeestimate.store;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.freeestimate.frame.AbsListViewScrollDetector;
import com.cyvaria.myhouse1.app.freeestimate.frame.FreeEstimateFrameFragment;
import com.cyvaria.myhouse1.app.freeestimate.frame.ScrollDirectionListener;
import com.cyvaria.myhouse1.app.main.MainActivity;
import com.cyvaria.myhouse1.app.model.Call;
import com.cyvaria.myhouse1.app.net.CallServiceImp;
import com.cyvaria.myhouse1.app.util.JSONParser;
import com.cyvaria.myhouse1.base.fragment.BaseFragment;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.util.AnalyticsUtil;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.List;
import java.util.Map;

public class Store extends BaseFragment implements AbsListView.OnScrollListener {
    private static final String TAG = Store.class.getName();
    View view;
    ListView detailCompanyList;
    JSONParser jParser = new JSONParser();
    ImageView topimg;
    List<Map<String, Object>> detailCompanyData;
    TextView name, addr;
    TextView web;
    ImageView company_call;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_store,container,false);
        // Records this screen's id in the shared app state; onResume logs it together with pageId.
        app.fragId = app.STORE_VID;

        detailCompanyList = (ListView) view.findViewById(R.id.detailcompany_sigonglist);
        topimg = (ImageView) view.findViewById(R.id.detailcompany_topimage);
        name = (TextView)view.findViewById(R.id.detailcompany_company);
        web = (TextView)view.findViewById(R.id.detailcompany_companyWeb);
        addr = (TextView)view.findViewById(R.id.detailcompany_companyAddr);
        company_call = (ImageView)view.findViewById(R.id.detailcompany_call);

        // Converts 200 sp to pixels with the display's scaled density, e.g. a scale of 2.0 gives
        // 400 px, so the header keeps a fixed text-relative height.
        final int sizeInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 200, getResources().getDisplayMetrics());
        topimg.getLayoutParams().height = sizeInPx;


        // Plain string concatenation of the base URL and the store's relative photo path.
        String imgUrl = app.baseUrl + app.store.get("profile_photo_url");
        Log.i("DetailCom", "imgUrl = " + imgUrl);
        topimg.setTag(imgUrl);
        imageLoader.displayImage(imgUrl, topimg);
        name.setText((String)app.store.get("name"));
        web.setText((String)app.store.get("homepage"));
        web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String web = (String)app.store.get("homepage");
                if(web.startsWith("http://") == false && web.startsWith("https://") == false){
                    web = "http://" + web;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(web));
                startActivity(intent);
            }
        });

        // Concatenating a missing map value yields the text "null", which is then stripped, e.g.
        // "StateA null 12 Road" becomes "StateA  12 Road".
        String address = (app.store.get("state_name")
                +" "+ app.store.get("city_name")
                +" "+ app.store.get("address")).replace("null","");

        addr.setText(address);


        company_call.setImageResource(R.drawable.ic_action_call);
        company_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayDialog();
            }
        });

        List<Map<String, Object>> list;

        // Unchecked cast of the "examples" entry; the adapter reads title, photo_1_thumb_url and
        // description from each map in it.
        list = (List<Map<String, Object>>) app.store.get("examples");

        detailCompanyList.setAdapter(new StoreAdapt(getActivity(), list, imageLoader));
        detailCompanyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Reads the same "examples" list the adapter was given, so the row position
                // indexes the matching example as long as app.store has not been replaced.
                List<Map<String, Object>> list;
                list = (List<Map<String, Object>>) app.store.get("examples");

                getExample(toInt(list.get(position).get("id")));
            }


            // Starts an AsyncTask that captures exId from this method, so the null arguments
            // passed to execute are ignored.
            private void getExample(Integer exId) {

                new AsyncTask<Integer, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Integer... exIds) {
                        // The network fetch runs off the main thread, and its result is stored in
                        // the shared app state for the example screen to read.
                        app.example = jParser.getMapObject(app.baseUrl + "api/v1/examples/" + String.valueOf(exId));
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean canGetData) {
                        // doInBackground always returns true, so the switch always happens; the
                        // cast requires the host context to be MainActivity.
                        if (canGetData) {
                            ((MainActivity)context).fragmentReplace(app.EXAMPLE_VID);
                        }

                        //Analytics
                        AnalyticsUtil.logEventStoreExample(app);
                    }
                }.execute(null, null, null);

                
            }

        });


        // The bottom view starts out shown; toggle compares each request against this flag and
        // does nothing when the state is already the requested one.
        mVisible = true;

        AbsListViewScrollDetectorImpl absListViewScrollDetector = new AbsListViewScrollDetectorImpl();
        absListViewScrollDetector.setScrollDirectionListener(new ScrollDirectionListener() {
            @Override
            public void onScrollDown() {
            }

            @Override
            public void onScrollUp() {
            }
        });
        // Shows the header photo only while the first list row is the first visible one, and hides
        // it as soon as any later row reaches the top.
        absListViewScrollDetector.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (view.getFirstVisiblePosition()==0){
                    topimg.setVisibility(view.VISIBLE);
                }else{
                    topimg.setVisibility(view.GONE);
                }

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });
        // The detector is the list's only scroll listener, so the listener set above receives
        // events only through its forwarding.
        absListViewScrollDetector.setListView(detailCompanyList);
        absListViewScrollDetector.setScrollThreshold(mScrollThreshold);
        detailCompanyList.setOnScrollListener(absListViewScrollDetector);


        return view;
    }

    @Override
    public void onResume() {
        Log.d(TAG,"onResume: " + String.format("pageId[%d], fragId[%d]", app.pageId, app.fragId));
        super.onResume();
        // With mVisible true, hide flips the flag and show flips it back, so each call takes the
        // toggle path and the bottom view ends in its shown position on every resume.
        hide();
        show();

        //Analytics
        AnalyticsUtil.setCurrentScreenFragmentStore(app, getActivity(), this);
    }



    private void displayDialog() {
        String phone = "";

        // The device's own number is read only when READ_PHONE_STATE is granted and the line
        // number is not null; otherwise an empty phone string is sent.
        TelephonyManager telephony = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);


        if (ContextCompat.checkSelfPermission(getMyHouseApp(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && telephony.getLine1Number() != null) {
            // E.g. "+821012345678" becomes "01012345678", and any dashes that formatNumber inserts
            // are stripped again.
            phone = PhoneNumberUtils.formatNumber(telephony.getLine1Number().replace("+82", "0"));
            phone = phone.replace("-", "");
        }

        // A final copy is needed because the click listener below is an anonymous class.
        final String fPhone = phone;

        final Dialog dialog = new Dialog(getActivity());
        // Removing the features of Normal Dialogs
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_store_call);
        // A transparent window background lets the dialog layout's own shape show without the
        // default frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        final ImageView callButton = (ImageView)dialog.findViewById(R.id.dialog_call_btn);
        callButton.setImageResource(R.drawable.dialog_call_btn);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String pushToken = app.gcmID;

                // The server record holds the store id, this device's push token and the caller's
                // own number.
                final Call call = new Call();
                call.setStore_id(String.valueOf(toInt(app.store.get("id"))));
                call.setPush_token(pushToken);
                call.setPhone(fPhone);


                CallServiceImp callService = new CallServiceImp(context.getApplicationContext());
                // The request is asynchronous, and its callbacks only log the result.
                callService.regCall(call, new BaseAHttpResHandler(Call.class){
                    @Override
                    public void onSuccess(Object response) {
                        super.onSuccess(response);
                        Log.e("probyoo","onSuccess : " + response.toString());
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        super.onFailure(error);
                        Log.e("probyoo","onFailure : " + error.toString());
                    }
                });

                // The call starts right away without waiting for the server response; ACTION_CALL
                // dials directly and needs the CALL_PHONE permission.
                Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:/"+app.store.get("phone")));
                startActivity(intent);
            }
        });
        dialog.show();


    }


    /**
     * First visible position from the previous onScroll; comparing with it gives the direction of
     * scrolling.
     */
    private int mLastFirstVisibleItem;
    /**
     * Hides the frame fragment when the first visible row moves down the data, shows it when it
     * moves back up, and leaves it unchanged when the row stays the same.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        if (mLastFirstVisibleItem < firstVisibleItem) {
            FreeEstimateFrameFragment.getInstance().setVisibility(View.GONE);
        }
        if (mLastFirstVisibleItem > firstVisibleItem) {
            FreeEstimateFrameFragment.getInstance().setVisibility(View.VISIBLE);
        }
        mLastFirstVisibleItem = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Returns 0 when the list's layout params carry no margins.
     */
    private int getMarginBottom() {
        int marginBottom = 0;
        final ViewGroup.LayoutParams layoutParams = detailCompanyList.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            marginBottom = ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin;
        }
        return marginBottom;
    }


    private boolean mVisible;
    /**
     * Eases the slide in and out; TRANSLATE_DURATION_MILLIS makes it last 200 ms.
     */
    private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
    private static final int TRANSLATE_DURATION_MILLIS = 200;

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
     * Slides the frame fragment's bottom view by the list height; force skips the state check and
     * the layout wait, and is only passed by the pre-draw retry.
     */
    private void toggle(final boolean visible, final boolean animate, boolean force) {
        if (mVisible != visible || force) {
            // The flag is updated before any deferral, so a repeated call with the same value
            // while waiting for layout is ignored.
            mVisible = visible;
            int height = detailCompanyList.getHeight();
            // A list that is not yet laid out reports height 0, so the move would be to the wrong
            // offset.
            if (height == 0 && !force) {
                // List not laid out yet: retry once before the next draw
                ViewTreeObserver vto = detailCompanyList.getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            ViewTreeObserver currentVto = detailCompanyList.getViewTreeObserver();
                            if (currentVto.isAlive()) {
                                // Removed on first use so the retry runs once and not on every
                                // later draw.
                                currentVto.removeOnPreDrawListener(this);
                            }
                            // Forcing skips both the state check and the zero-height wait, so the
                            // toggle is deferred at most once.
                            toggle(visible, animate, true);
                            return true;
                        }
                    });
                    return;
                }
            }
            // Hidden means pushed down by the list height plus its bottom margin, e.g. height 800
            // and margin 20 give 820 px; shown means offset 0.
            int translationY = visible ? 0 : height + getMarginBottom();
            if (animate) {
                ViewPropertyAnimator.animate(FreeEstimateFrameFragment.getInstance().getBottom()).setInterpolator(mInterpolator).setDuration(TRANSLATE_DURATION_MILLIS)
                .translationY(translationY);
            } else {
                ViewHelper.setTranslationY(FreeEstimateFrameFragment.getInstance().getBottom(), translationY);
            }
            hasHoneycombApi();
        }
    }

    private boolean hasHoneycombApi() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Passed to the scroll detector in onCreateView.
     */
    private int mScrollThreshold = 20;
    /**
     * Links the scroll detector to this fragment: scrolling down shows the bottom view, scrolling
     * up hides it, and raw scroll events go to an optional wrapped listener.
     */
    private class AbsListViewScrollDetectorImpl extends AbsListViewScrollDetector {
        private ScrollDirectionListener mScrollDirectionListener;
        private AbsListView.OnScrollListener mOnScrollListener;

        @SuppressWarnings("unused")
		private void setScrollDirectionListener(ScrollDirectionListener scrollDirectionListener) {
            mScrollDirectionListener = scrollDirectionListener;
        }
        public void setOnScrollListener(AbsListView.OnScrollListener listener) {
            mOnScrollListener = listener;
        }

        @Override
        public void onScrollDown() {
            // Moves the bottom view before the extra listener, if any, is notified.
            show();
            if (mScrollDirectionListener != null) {
                mScrollDirectionListener.onScrollDown();
            }
        }

        @Override
        public void onScrollUp() {
            hide();
            if (mScrollDirectionListener != null) {
                mScrollDirectionListener.onScrollUp();
            }
        }

        /**
         * The wrapped listener sees each event before the base class handles it.
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mOnScrollListener != null) {
                mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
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

}
