/*
 * A fragment that shows the shared app.posts list as a paged grid, with a search box, a notice
 * popup and a floating button, and hides or shows the action bar with the scroll direction. Posts
 * come from the api/v1/posts endpoint on AsyncTasks, in pages the code treats as full at ten.
 * addItems appends the next page when the last cell comes into view, searchPosts replaces the list
 * with the first page of a search, reloadPosts prepends new posts and initPosts resets to
 * unfiltered page 1. moreNum, dataYn and mLockListView are shared by these tasks and the scroll
 * listener, and they track the page, whether more pages exist and whether a load is running.
 * Results from the sign-in, post-write and post screens decide which of these runs.
 */
package com.cyvaria.myhouse1.app.sympathy.posts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.github.ksoichiro.android.observablescrollview.ObservableGridView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ScrollDirectionListener;
import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.auth.SignInActivity;
import com.cyvaria.myhouse1.app.main.MainActivity;
import com.cyvaria.myhouse1.app.model.Post;
import com.cyvaria.myhouse1.app.net.PostServiceImp;
import com.cyvaria.myhouse1.app.settings.SettingsActivity;
import com.cyvaria.myhouse1.app.sympathy.notice.NoticeActivity;
import com.cyvaria.myhouse1.app.sympathy.post.PostActivity;
import com.cyvaria.myhouse1.app.sympathy.postwrite.PostWriteActivity;
import com.cyvaria.myhouse1.app.util.JSONParser;
import com.cyvaria.myhouse1.base.fragment.BaseFragment;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.util.AnalyticsUtil;
import com.cyvaria.myhouse1.util.TypeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** 공감
 *
 */
public class Posts extends BaseFragment implements ObservableScrollViewCallbacks {

    /**
     * Request codes matched in onActivityResult.
     */
    public static final int SIGNIN_ACTIVITY = 1;
    public static final int POST_WRITE_ACTIVITY = 2;
    public static final int POST_ACTIVITY = 3;
    public static final int SETTINGS_ACTIVITY = 4;

    /**
     * These are result codes, not request codes. After a successful sign-in, the sign-in screen's
     * result picks what opens next.
     */
    public static final int NEXT_POST_WRITE = 100;
    public static final int NEXT_SETTINGS = 101;


    private static final String TAG = Posts.class.getName();

    PostsAdapt adapter;
    ObservableGridView vSympathies;
    View view;
    EditText edtSearch;

    /**
     * Number of the last page requested. The scroll listener increments it before each addItems
     * call.
     */
    int moreNum = 1;
    /**
     * Set while addItems is loading, so the scroll listener, which fires repeatedly at the bottom,
     * does not start a second load.
     */
    boolean mLockListView;
    /**
     * False once a page came back with fewer than ten posts. This stops further paging until a
     * search, reload or reset sets it again.
     */
    boolean dataYn = true;
    JSONParser jParser = new JSONParser();
    /**
     * Last search text. addItems and searchPosts read it from the field again before each request.
     */
    String searchWord = "";
    ProgressDialog pdialog;

    /**
     * Created on first use and then reused, so onCreateView can run more than once on the same
     * object.
     */
    static Posts instance;

    public static Posts getInstance() {
        if (instance == null) {
            instance = new Posts();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_posts, container, false);

        // Paging state restarts whenever the view is rebuilt, since the instance and its fields
        // outlive the view.
        moreNum = 1;
        dataYn = true;

        LinearLayout noticeList = (LinearLayout) view.findViewById(R.id.llt_popup_notice_container);

        // One row per notice. Each title click stores that notice in app.notice before opening
        // NoticeActivity.
        for (int i = 0; i < app.notices.size(); i++) {
            LayoutInflater inflate = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflate.inflate(R.layout.item_notice_list, null, false);
            // A final copy of the loop index for the click listener below.
            final int idx = i;

            TextView popup_notice_title = (TextView) v.findViewById(R.id.posts_txv_popup_notice_title);
            popup_notice_title.setText((String) app.notices.get(i).get("title"));
            popup_notice_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.notice = app.notices.get(idx);
                    Intent intent = new Intent(getActivity(), NoticeActivity.class);
                    startActivity(intent);
                }
            });
            noticeList.addView(v);
        }

        final RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.posts_popup_notice);

        // With no notices the whole popup is hidden. Otherwise the title found here opens the
        // first notice and the close button hides the popup.
        if (app.notices.size() > 0) {
            TextView popup_notice_title = (TextView) view.findViewById(R.id.posts_txv_popup_notice_title);
            popup_notice_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.notice = app.notices.get(0);
                    Intent intent = new Intent(getActivity(), NoticeActivity.class);
                    startActivity(intent);
                }
            });

            ImageView btnNoticeClose = (ImageView) view.findViewById(R.id.posts_btn_popup_notice_close);
            btnNoticeClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rl.setVisibility(View.GONE);
                }
            });
        } else {
            rl.setVisibility(View.GONE);
        }

        edtSearch = (EditText) view.findViewById(R.id.posts_edt_search);
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action starts a search, but returning true consumes every editor
                // action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchPosts();
                }
                return true;
            }
        });
        ImageView btnSearch = (ImageView) view.findViewById(R.id.posts_btn_search);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchPosts();
            }
        });

        // The adapter is given the app.posts list object. Later loads change that list and then
        // call notifyDataSetChanged.
        adapter = new PostsAdapt(context, app.posts, imageLoader);

        vSympathies = (ObservableGridView) view.findViewById(R.id.posts_lsv);
        vSympathies.setScrollViewCallbacks(this);
        vSympathies.setAdapter(adapter);

        vSympathies.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes app.posts directly. The view is reported through updateCnt, and
                // the local copy is bumped at once: a cnt of 5 is stored back as the Double 6.0.
                app.sympathy = app.posts.get(position);
                updateCnt(String.valueOf(TypeUtil.toInt(app.sympathy.get("id"))));
                double cnt = TypeUtil.toInt(app.sympathy.get("cnt"));
                app.sympathy.put("cnt", cnt + 1);
                Intent intent = new Intent(context, PostActivity.class);
                // Started for a result, so POST_ACTIVITY can trigger a reload or a full reset in
                // onActivityResult.
                startActivityForResult(intent, POST_ACTIVITY);

                AnalyticsUtil.logEventPost(app);
            }
        });

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);

        // Only the scroll listener does work. The direction callbacks are left empty.
        fab.attachToListView(vSympathies, new ScrollDirectionListener() {
            @Override
            public void onScrollDown() {

            }

            @Override
            public void onScrollUp() {

            }
        }, new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page once the last loaded item comes into view
                if (dataYn) {
                    // True when the last loaded cell is visible. With 10 posts, a first visible
                    // index of 6 and 4 visible cells sum to 10, so moreNum becomes 2 and page 2 is
                    // requested.
                    if (firstVisibleItem + visibleItemCount == app.posts.size() && !mLockListView) {
                        moreNum++;
                        addItems();
                    }
                } else {
                    Log.i("debug", "dataYn: " + dataYn);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always opens sign-in first, with type PostWrite and without a request code, so
                // its result does not reach onActivityResult here.
                Intent intent = new Intent(getActivity(), SignInActivity.class);
                intent.putExtra("type", "PostWrite");
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume: " + String.format("pageId[%d], fragId[%d]", app.pageId, app.fragId));

        super.onResume();

        // Redraws from app.posts, which may have changed while the fragment was not in front, such
        // as the cnt bump made on item click.
        adapter.notifyDataSetChanged();

        AnalyticsUtil.setCurrentScreenFragmentPosts(app, getActivity(), this,
                app.PAGE_POSTS, app.SYMPATHIES_VID);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode에 따라 동작
        if (requestCode == SIGNIN_ACTIVITY) {
            // Requires data with a "success" extra. When success is "true", NEXT_POST_WRITE opens
            // the post-write screen for a result and NEXT_SETTINGS opens settings.
            if ("true".equals(data.getExtras().getString("success"))) {
                if (resultCode == NEXT_POST_WRITE) {
                    Intent intent = new Intent(getActivity(), PostWriteActivity.class);
                    startActivityForResult(intent, POST_WRITE_ACTIVITY);
                } else if (resultCode == NEXT_SETTINGS) {
                    Intent intent = new Intent(getActivity(), SettingsActivity.class);
                    startActivity(intent);
                }
            }
        } else if (requestCode == POST_WRITE_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                reloadPosts();
            }
        } else if (requestCode == POST_ACTIVITY) {
            // RESULT_OK prepends any new posts. Result code 11 refetches page 1 and resets paging
            // and search.
            if (resultCode == Activity.RESULT_OK) {
                reloadPosts();
            } else if (resultCode == 11) {
                initPosts();
            }
        } else if (requestCode == 5) {
            if ("true".equals(data.getExtras().getString("success"))) {
                if (resultCode == NEXT_POST_WRITE) {
                    Intent intent = new Intent(getActivity(), PostWriteActivity.class);
                    startActivityForResult(intent, POST_WRITE_ACTIVITY);
                } else if (resultCode == NEXT_SETTINGS) {
                    Intent intent = new Intent(getActivity(), PostWriteActivity.class);
                    startActivity(intent);
                }
            }
        }
    }

    private void addItems() {
        // Locked before the task starts so onScroll cannot queue another load. onPostExecute
        // unlocks it.
        mLockListView = true;
        new AsyncTask<String, Void, Boolean>() {
            List<Map<String, Object>> posts;

            protected Boolean doInBackground(String... args) {
                // searchWord is overwritten with the current field text, so paging follows
                // whatever is typed now.
                searchWord = edtSearch.getText().toString();

                // moreNum was already incremented by the scroll listener, so this is the next
                // page.
                String params = "?page=" + moreNum;

                if (!searchWord.equals("")) {
                    // Uri.encode escapes the search text for the query string; for example, a
                    // space becomes %20.
                    params += "&search_word=" + Uri.encode(searchWord);
                }
                posts = jParser.getListObject(app.baseUrl + "api/v1/posts" + params);
                return true;
            }

            protected void onPostExecute(Boolean msg) {
                // A failed fetch counts as an empty page, which appends nothing and ends paging.
                if (posts == null) {
                    posts = new ArrayList<Map<String, Object>>();
                }
                // A full page of ten means more may follow, and anything shorter is the last page.
                // Posts are appended in server order either way.
                if (posts.size() == 10) {
                    dataYn = true;

                    for (Map<String, Object> post : posts) {
                        app.posts.add(post);
                    }
                } else {
                    for (Map<String, Object> post : posts) {
                        app.posts.add(post);
                    }
                    dataYn = false;
                }

                pdialog.dismiss();
                mLockListView = false;
                if (msg) {
                    adapter.notifyDataSetChanged();
                }
            }
        }.execute(null, null, null);
        // Shown after the task is queued. onPostExecute runs later on the main thread and
        // dismisses it.
        if (dataYn) {
            pdialog = new ProgressDialog(context);
            pdialog.setCancelable(false);
            pdialog.setMessage(getResources().getString(R.string.msg_load_more_posts));
            pdialog.setIndeterminate(true);
            pdialog.show();
        }
    }

    private void reloadPosts() {
        // The search box is a view, so it is cleared here on the main thread.
        edtSearch.setText("");
        searchWord = "";
        new AsyncTask<String, Void, String>() {
            List<Map<String, Object>> posts;

            protected String doInBackground(String... args) {
                JSONParser jParser = new JSONParser();
                // Page 1 holds the new posts. moreNum stays, since the pages loaded so far stay in
                // the list and the next scroll-triggered load asks for the page after them.
                String params = "?page=" + 1;

                posts = jParser.getListObject(app.baseUrl + "api/v1/posts" + params);
                return "success";
            }

            protected void onPostExecute(String msg) {
                // The grid's list is changed here, on the main thread, where the grid reads it.
                // Prepend only posts newer than the current first one
                for (int i = posts.size() - 1; i >= 0; i--) {
                    Map<String, Object> post = posts.get(i);
                    // The comparison is against the current head, which changes after each insert,
                    // so the page is walked from last to first. For example, with head 40 and page
                    // 43,42,41,40: 41, then 42, then 43 each beat the new head, giving
                    // 43,42,41,40. An empty list takes every post.
                    if (app.posts.size() == 0 || TypeUtil.toInt(post.get("id")) > TypeUtil.toInt(app.posts.get(0).get("id"))) {
                        app.posts.add(0, post);
                    }
                }
                adapter.notifyDataSetChanged();
                // Paging is turned back on, even if the last page had been reached before.
                dataYn = true;
            }
        }.execute(null, null, null);
    }

    private void searchPosts() {
        searchWord = edtSearch.getText().toString();
        new AsyncTask<String, Void, String>() {
            List<Map<String, Object>> posts;

            protected String doInBackground(String... args) {
                JSONParser jParser = new JSONParser();
                // The search restarts at page 1, and moreNum is set on the worker thread before
                // the request.
                moreNum = 1;

                searchWord = edtSearch.getText().toString();
                String params = "?page=" + moreNum;

                if (!searchWord.equals("")) {
                    params += "&search_word=" + Uri.encode(searchWord);
                }

                posts = jParser.getListObject(app.baseUrl + "api/v1/posts" + params);

                // Returning "nodata" keeps the current list when a search finds nothing. Only the
                // toast is shown.
                if (posts.size() == 0) {
                    return "nodata";
                }

                // Fewer than ten results is the last page. For 7 results the task returns
                // "successlast", which turns paging off.
                if (posts.size() < 10) {
                    return "successlast";
                }

                return "successmore";
            }

            protected void onPostExecute(String msg) {
                // The grid's list is replaced here, on the main thread, where the grid reads it.
                if (!msg.equals("nodata")) {
                    app.posts.clear();

                    for (int i = 0; i < posts.size(); i++) {
                        Map<String, Object> post = posts.get(i);
                        app.posts.add(post);
                    }
                }
                // Paging stays on only for a full page, and the keyboard is hidden only when
                // results were found.
                if (msg.equals("successmore")) {
                    adapter.notifyDataSetChanged();
                    dataYn = true;

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
                } else if (msg.equals("successlast")) {

                    adapter.notifyDataSetChanged();
                    dataYn = false;

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
                } else {
                    // dataYn and the keyboard are also left as they were.
                    Toast.makeText(context, "검색 결과가 없습니다.", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Replaces the list with unfiltered page 1, on the main thread. moreNum, dataYn and the search
     * field start again from that page.
     */
    private void initPosts() {

        new AsyncTask<String, Void, String>() {
            List<Map<String, Object>> posts;

            protected String doInBackground(String... args) {

                JSONParser jParser = new JSONParser();
                posts = jParser.getListObject(app.baseUrl + "api/v1/posts" + "?page=" + 1);

                return "success";
            }

            protected void onPostExecute(String msg) {
                // The list object passed to the adapter is cleared and refilled, not replaced.
                app.posts.clear();
                for (int i = 0; i < posts.size(); i++) {
                    Map<String, Object> post = posts.get(i);

                    app.posts.add(post);
                }
                edtSearch.setText("");
                searchWord = "";
                moreNum = 1;
                dataYn = true;

                adapter.notifyDataSetChanged();
            }
        }.execute(null, null, null);
    }

    /**
     * Fetches one post by putting id in place of ":id" in app.urlPost and stores the result in
     * app.sympathy. The adapter is then redrawn.
     */
    private void loadPost(final String id) {
        new AsyncTask<String, Void, String>() {
            protected String doInBackground(String... args) {
                JSONParser jParser = new JSONParser();
                app.sympathy = jParser.getMapObject(app.baseUrl + app.urlPost.replace(":id", id));
                return "success";
            }

            protected void onPostExecute(String msg) {
                adapter.notifyDataSetChanged();
            }
        }.execute(null, null, null);
    }

    private void updateCnt(String id) {
        // The server count is updated only when the stored ANALYTICS_ON flag is set. Otherwise
        // nothing is sent.
        Boolean isAnalyticsOn = MyHouseApp.getAppDataForBool("ANALYTICS_ON");
        if (isAnalyticsOn) {
            PostServiceImp service = new PostServiceImp(context);
            // partialUpdate is passed the field name "id" and the post id. Failures are only
            // logged.
            service.partialUpdate("id", id, new BaseAHttpResHandler(Post.class) {
                @Override
                public void onSuccess(Object returnCode) {
                    super.onSuccess(returnCode);
                }

                @Override
                public void onFailure(Throwable e) {
                    super.onFailure(e);
                    Log.e("UpdatePostCnt", "Put onFailure : " + e.toString());
                }
            });
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // The context must be a MainActivity. UP hides and DOWN shows the action bar, each only
        // when it is not already in that state. Other states change nothing.
        ActionBar ab = ((MainActivity) context).getSupportActionBar();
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
}
