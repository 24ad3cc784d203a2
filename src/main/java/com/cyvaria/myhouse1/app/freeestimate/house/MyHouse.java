/*
 * Shows one house picked from app.myHouses by app.myPageSelect: its first photo, owner name,
 * address, size and room counts, plus a list that joins the house's estimates, guides and smart
 * contracts and hands them to MyHouseAdapt. Checking a reception radio button shows a
 * non-cancelable dialog, runs update on a worker thread to send the new "reception" value, and
 * then posts a message so MyHandler dismisses the dialog. The static updatingAlert is the state
 * these three share. The scroll direction reported by the nested detector slides the bottom view
 * of FreeEstimateFrameFragment out or back in, by a distance measured from the list.
 */
package com.cyvaria.myhouse1.app.freeestimate.house;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.freeestimate.frame.AbsListViewScrollDetector;
import com.cyvaria.myhouse1.app.freeestimate.frame.FreeEstimateFrameFragment;
import com.cyvaria.myhouse1.app.freeestimate.frame.ScrollDirectionListener;
import com.cyvaria.myhouse1.app.main.MainActivity;
import com.cyvaria.myhouse1.app.model.House;
import com.cyvaria.myhouse1.app.net.HousesServiceImp;
import com.cyvaria.myhouse1.base.fragment.BaseFragment;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.util.AnalyticsUtil;
import com.cyvaria.myhouse1.util.TypeUtil;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyHouse extends BaseFragment implements RadioGroup.OnCheckedChangeListener{
    private static final String TAG = MyHouse.class.getName();

    ListView list;
    RadioButton radioReceptionYes, radioReceptionNo;
    RadioGroup radioGroup;
    TextView title, addr, info, noneDataText;
    ImageView top, stateimg;
    /**
     * Rows for the adapter. The adapter keeps this same list object, and the field outlives the
     * view, so onCreateView clears and refills it rather than replacing it.
     */
    List<Map<String,Object>> arrList = new ArrayList<Map<String,Object>>();
    List<Map<String,String>> imgList;
    List<Map<String,Object>> estimates, guides, smart_contracts;
    // 수신 여부 변경할 때 Progress Alert Dialog
    static AlertDialog updatingAlert;
    MyHandler handler;
    static boolean updated;

    /**
     * Index of the shown house in app.myHouses, read once per view creation; onResume and update
     * read the house at this same index.
     */
    int select;
    View view;
    Button btn1;
    private static final int TRANSLATE_DURATION_MILLIS = 200;

    /**
     * Whether the bottom view is meant to be shown; toggle acts only when asked for the other
     * state, unless forced.
     */
    private boolean mVisible;
    private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
    private int mScrollThreshold = 20;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity is cast to MainActivity, so hosting this fragment elsewhere throws
        // ClassCastException here. The handler is created on the main thread that runs
        // onCreateView, so its messages are handled there.
        handler = new MyHandler((MainActivity) context);
        select = app.myPageSelect;
        imgList = (List<Map<String,String>>) app.myHouses.get(select).get("house_photos");

        estimates = (List<Map<String,Object>>)(app.myHouses.get(select).get("estimates"));
        guides = (List<Map<String,Object>>)(app.myHouses.get(select).get("guides"));
        smart_contracts = (List<Map<String,Object>>)(app.myHouses.get(select).get("smart_contracts"));

        // arrList is a field that survives view re-creation, so clearing it first keeps rows from
        // an earlier onCreateView from piling up.
        arrList.clear();
        // Rows appear as estimates, then guides, then smart contracts, and the adapter shows them
        // in this order. addAll throws NullPointerException if one of the three lists is missing
        // from the house map.
        arrList.addAll(estimates);
        arrList.addAll(guides);
        arrList.addAll(smart_contracts);

        view = inflater.inflate(R.layout.fragment_myhouse, container, false);
        app.fragId = app.MYHOUSE_VID;

        radioGroup = (RadioGroup) view.findViewById(R.id.detailestimate_alternative);
        radioGroup.setOnCheckedChangeListener(this);
        radioReceptionYes = (RadioButton) view.findViewById(R.id.detailestimate_reception_yes);
        radioReceptionNo = (RadioButton) view.findViewById(R.id.detailestimate_reception_no);

        top = (ImageView) view.findViewById(R.id.detailestimate_topimage);
        title = (TextView) view.findViewById(R.id.detailestimate_name);
        addr = (TextView) view.findViewById(R.id.detailestimate_addr);
        info = (TextView) view.findViewById(R.id.detailestimate_info);
        stateimg = (ImageView) view.findViewById(R.id.detailestimate_state);
        noneDataText = (TextView) view.findViewById(R.id.detailestimate_noneData);

        list = (ListView) view.findViewById(R.id.detailestimate_list);

        // With rows, only the placeholder text is hidden; with none, the list is hidden and the
        // placeholder shows a fixed message.
        if (arrList.size() > 0 && arrList != null) {
            noneDataText.setVisibility(View.GONE);
        } else{
            noneDataText.setText("등록된 견적이 없습니다.");
            list.setVisibility(View.GONE);
        }

        // Only the first photo is shown. Its photo_url is relative and gets app.baseUrl prefixed,
        // and the full URL is also kept as the view's tag. A house with no photos gets the bundled
        // drawable.
        if (imgList.size() > 0) {
            String imgUrl = app.baseUrl + imgList.get(0).get("photo_url");
            top.setTag(imgUrl);
            imageLoader.displayImage(imgUrl, top);
        } else {
            top.setImageResource(R.drawable.i1);
        }

        // Any reception value other than "Y" checks the No button. The change listener is already
        // attached, so this initial check also calls onCheckedChanged, which shows the updating
        // dialog and sends the current value again.
        if(((String)app.myHouses.get(select).get("reception")).equals("Y")) {
            radioReceptionYes.setChecked(true);
        } else {
            radioReceptionNo.setChecked(true);
        }
        title.setText((String)app.myHouses.get(select).get("owner_name"));

        String sta = (String)app.myHouses.get(select).get("state_name");
        String cit = (String)app.myHouses.get(select).get("city_name");
        String ad = (String)app.myHouses.get(select).get("address");
        // The address reads state, city and address joined by single spaces; a missing part prints
        // as null through string concatenation.
        addr.setText(sta + " " + cit + " " + ad);

        String bt = (String)app.myHouses.get(select).get("building_type");
        String sz = (String)app.myHouses.get(select).get("size");
        int bathrooms = toInt(app.myHouses.get(select).get("num_of_bethrooms"));
        int rooms = toInt(app.myHouses.get(select).get("num_of_rooms"));
        // For building type "Apt", size "84", 2 bathrooms and 3 rooms, the info line reads "Apt 84
        // (㎡)  화장실 2 방 3", with two spaces before the bathroom label.
        String b_size = bt + " " + sz + " (㎡)" ;
        String b_bathroom =  "  화장실 " + String.valueOf(bathrooms);
        String b_room = " 방 " + rooms;
        info.setText(b_size + b_bathroom + b_room);

        list.setAdapter(new MyHouseAdapt(this, arrList));

        // Starts as shown, so the hide() in onResume finds a state change and actually runs.
        mVisible = true;

        // The detector subclass drives show and hide itself. The direction and scroll listeners
        // given to it here have empty bodies and only receive the forwarded calls.
        AbsListViewScrollDetectorImpl absListViewScrollDetector = new AbsListViewScrollDetectorImpl();
        ScrollDirectionListener scrollDirectionListener = null;
        scrollDirectionListener = new ScrollDirectionListener() {
            @Override
            public void onScrollDown() {
            }

            @Override
            public void onScrollUp() {
            }
        };
        absListViewScrollDetector.setScrollDirectionListener(scrollDirectionListener);
        absListViewScrollDetector.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        absListViewScrollDetector.setListView(list);
        absListViewScrollDetector.setScrollThreshold(mScrollThreshold);
        // Registering the detector as the list's scroll listener replaces any listener set before.
        list.setOnScrollListener(absListViewScrollDetector);

        return view;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume: " + String.format("pageId[%d], fragId[%d]", app.pageId, app.fragId));

        super.onResume();

        // Since mVisible starts true, hide() begins sliding the bottom view out and show() then
        // brings it back, so the view ends shown after each resume. If the list has no height yet,
        // both requests wait for the next pre-draw and run there in the same order.
        hide();
        show();

        // Analytics tracker
        String sta = (String)app.myHouses.get(select).get("state_name");
        String cit = (String)app.myHouses.get(select).get("city_name");
        String ownerName = (String)app.myHouses.get(select).get("owner_name");
        AnalyticsUtil.setCurrentScreenFragmentMyHouse(app, getActivity(), this, sta, cit, ownerName);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Branches on the group's current checked id rather than the checkedId argument; any other
        // id, such as none checked, does nothing.
        if(radioGroup.getCheckedRadioButtonId()== R.id.detailestimate_reception_yes) {
            displayUpdating();
            updateThread("Y");
        } else if(radioGroup.getCheckedRadioButtonId()== R.id.detailestimate_reception_no) {
            displayUpdating();
            updateThread("N");
        }
    }

    /**
     * Builds a new dialog on each call and stores it in the static field, dropping the reference
     * to any earlier one. It is made non-cancelable after show, so the back key cannot close it
     * while the update runs.
     */
    private void displayUpdating() {
        AlertDialog.Builder pd = new AlertDialog.Builder(context);
        pd.setIcon(R.drawable.ic_launcher);
        pd.setTitle("수신 여부 재설정");
        pd.setMessage(Html.fromHtml("수신 여부 재설정 중입니다."));
        updatingAlert = pd.create();
        updatingAlert.show();
        updatingAlert.setCancelable(false);
    }

    /**
     * update runs on a new thread. The message with arg1 = 1 then goes to MyHandler, which
     * dismisses the dialog on the handler's thread.
     */
    private void updateThread(final String updateStr) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                update(updateStr);
                Message msg = Message.obtain();
                msg.arg1 = 1;
                handler.sendMessage(msg);
            }
        });
        thread.start();
    }

    /**
     * Sends the "reception" field with the new value for the house whose "id" is converted by
     * TypeUtil.toInt. The response callbacks only defer to the base handler, and a failure is also
     * logged.
     */
    private void update(String updateStr) {
        String key = "id";
        String id = String.valueOf(TypeUtil.toInt(app.myHouses.get(select).get("id")));
        HousesServiceImp imp = new HousesServiceImp(context);
        imp.regEstimatePut(key, id, "reception", updateStr, (BaseAHttpResHandler) new BaseAHttpResHandler<House>(House.class) {
            @Override
            public void onSuccess(House house) {
                super.onSuccess(house);
            }
            @Override
            public void onFailure(Throwable t) {
                super.onFailure(t);
                Log.e("MypageAdapt", "Put onFailure : " + t.toString());
            }
        });
        updatingAlert.dismiss();
    }

    /**
     * Holds the activity weakly so a pending message does not keep it alive; once the activity is
     * collected, messages are ignored. arg1 = 1 marks a finished update.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;

        public MyHandler(MainActivity act) {
            mActivity = new WeakReference<MainActivity>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity act = mActivity.get();
            if(act != null) {
                if (msg.arg1 == 1 && updatingAlert != null) {
                    updatingAlert.dismiss();
                }
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Returns the list's bottom margin, or 0 when its layout params carry no margins.
     */
    private int getMarginBottom() {
        int marginBottom = 0;

        final ViewGroup.LayoutParams lp = list.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            marginBottom = ((ViewGroup.MarginLayoutParams) lp).bottomMargin;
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

    /**
     * force skips the state check and the zero-height wait, and only the pre-draw callback passes
     * true. When the list is not yet measured, the request is parked in a one-shot pre-draw
     * listener that removes itself and retries forced, returning true so the frame still draws.
     */
    private void toggle(final boolean visible, final boolean animate, boolean force) {
        if (mVisible != visible || force) {
            mVisible = visible;
            int height = list.getHeight();
            if (height == 0 && !force) {
                ViewTreeObserver vto = list.getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            ViewTreeObserver currentVto = list.getViewTreeObserver();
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
            // Shown means translation 0. Hidden moves the bottom view down by the list's height
            // plus its bottom margin, for example height 800 and margin 16 give 816. The list only
            // supplies the distance; the view that moves is the frame's bottom view.
            int translationY = visible ? 0 : height + getMarginBottom();
            // Animated changes run for 200 ms with accelerate-decelerate easing; otherwise the
            // translation is set at once.
            if (animate) {
                ViewPropertyAnimator.animate(FreeEstimateFrameFragment.getInstance().getBottom()).setInterpolator(mInterpolator)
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
     * An upward scroll hides the bottom view and a downward one shows it, and then the optional
     * direction listener is told.
     */
    private class AbsListViewScrollDetectorImpl extends AbsListViewScrollDetector {
        private ScrollDirectionListener mScrollDirectionListener;
        private AbsListView.OnScrollListener mOnScrollListener;

        private void setScrollDirectionListener(final ScrollDirectionListener scrollDirectionListener) {
            mScrollDirectionListener = scrollDirectionListener;
        }

        public void setOnScrollListener(final AbsListView.OnScrollListener onScrollListener) {
            mOnScrollListener = onScrollListener;
        }

        @Override
        public void onScrollDown() {
            MyHouse.this.show();
            if (null != mScrollDirectionListener) {
                mScrollDirectionListener.onScrollDown();
            }
        }

        @Override
        public void onScrollUp() {
            MyHouse.this.hide();
            if (null != mScrollDirectionListener) {
                mScrollDirectionListener.onScrollUp();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Forwards to the extra listener first, then to super so the base detector still sees
            // every scroll event.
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
    }
}
