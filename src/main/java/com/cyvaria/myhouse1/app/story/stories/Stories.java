/*
 * Shows a paged, searchable list of stories kept in the shared app.stories list, which
 * StoriesAdapt renders by reference, so every load changes that list in place and then calls
 * notifyDataSetChanged. onCreateView builds the notice popups, the search box, the list and the
 * floating button. Scrolling to the end fetches the next page through addItems, while
 * searchStories, reloadStories and initStories each fetch page 1. The fields moreNum, dataYn,
 * searchWord and mLockListView carry paging state between these calls, results of started
 * activities come back through onActivityResult, and finished scroll gestures hide or show the
 * host action bar.
 */
package com.cyvaria.myhouse1.app.story.stories;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ScrollDirectionListener;
import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.auth.SignInActivity;
import com.cyvaria.myhouse1.app.main.MainActivity;
import com.cyvaria.myhouse1.app.model.Post;
import com.cyvaria.myhouse1.app.net.StoryServiceImp;
import com.cyvaria.myhouse1.app.settings.SettingsActivity;
import com.cyvaria.myhouse1.app.story.story.StoryActivity;
import com.cyvaria.myhouse1.app.sympathy.notice.NoticeActivity;
import com.cyvaria.myhouse1.app.sympathy.postwrite.PostWriteActivity;
import com.cyvaria.myhouse1.app.util.JSONParser;
import com.cyvaria.myhouse1.base.fragment.BaseFragment;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.util.AnalyticsUtil;
import com.cyvaria.myhouse1.util.TypeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Stories extends BaseFragment implements ObservableScrollViewCallbacks {
    private static final String TAG = Stories.class.getCanonicalName();

    /**
     * Created on the first call and reused after that; within this class the field is assigned
     * nowhere else, so every later call returns the same fragment object.
     */
    static Stories instance;
    public static Stories getInstance() {
        if (instance == null) {
            instance = new Stories();
        }
        return instance;
    }

    /**
     * Used only by addItems; the other loaders each create their own parser inside doInBackground.
     */
    JSONParser jParser = new JSONParser();
    View view;
    StoriesAdapt adapter;
    EditText edtSearch;

    ObservableListView vStories;
    /**
     * True while an addItems request is running, so onScroll does not start a second request for
     * the same page; addItems sets it and its onPostExecute clears it.
     */
    boolean mLockListView;
    ProgressDialog pdialog;

    /**
     * Request codes matched in onActivityResult; STORY_WRITE_ACTIVITY and STORY_ACTIVITY are also
     * the codes this fragment starts activities with.
     */
    public final static int SIGNIN_ACTIVITY = 1;
    public final static int STORY_WRITE_ACTIVITY = 2;
    public final static int STORY_ACTIVITY = 3;
    public final static int SETTINGS_ACTIVITY = 4;

    /**
     * Result codes a successful sign-in result can carry to pick the next screen: NEXT_STORY_WRITE
     * opens PostWriteActivity for a result and NEXT_SETTINGS opens SettingsActivity.
     */
    public final static int NEXT_STORY_WRITE = 100;
    public final static int NEXT_SETTINGS = 101;

    /**
     * Last page number requested. It starts at 1 because page 1 is taken as already shown, and
     * onScroll increments it before each addItems call, so the first end-of-list load asks for
     * page 2.
     */
    int moreNum = 1;
    /**
     * Whether another page may exist. A page of exactly 10 items keeps it true; a shorter page
     * sets it false, which stops onScroll from loading more.
     */
    boolean dataYn = true;
    /**
     * Search word of the latest request; addItems and searchStories overwrite it from the search
     * box before building their URL.
     */
    String searchWord = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
// ▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣ Become Main Layout ▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣
        view = inflater.inflate(R.layout.fragment_stories, container, false);

        // Paging state restarts with every new view, but app.stories is not cleared here, so a
        // rebuilt view shows whatever list is already in memory.
        moreNum = 1;
        dataYn = true;

// ▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣ Set Popup Notice ▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣
// Notice View Inflate and on Click Event
        LinearLayout noticeParent = (LinearLayout) view.findViewById(R.id.llt_stories_popup_notice_container);
        // One row per notice, titled by the map's title entry. The loop index is copied into the
        // final noticeNumber because the anonymous listener can only capture a final local, and
        // each row must open its own notice.
        for (int i = 0; i < app.notices.size(); i++) {
            LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View inflatedLayout = inflater2.inflate(R.layout.item_notice_list, null, false);

            TextView tvNoticeTitle = (TextView) inflatedLayout.findViewById(R.id.posts_txv_popup_notice_title);
            tvNoticeTitle.setText((String) app.notices.get(i).get("title"));
            final int noticeNumber = i;

            OnClickListener noticeOnClickListener;
            noticeOnClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chosen notice goes into the shared app.notice before NoticeActivity is
                    // started.
                    app.notice = app.notices.get(noticeNumber);
                    Intent i1 = new Intent(getActivity(), NoticeActivity.class);
                    startActivity(i1);
                }
            };
            tvNoticeTitle.setOnClickListener(noticeOnClickListener);

            noticeParent.addView(inflatedLayout);
        }
        final RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.stories_popup_notice);
        // The banner appears only when there is at least one notice: its title opens the first
        // notice and its close button hides it for this view only. With no notices it is hidden at
        // once.
        if (app.notices.size() > 0) {
            TextView tvPopupNoticeTitle = (TextView) view.findViewById(R.id.stories_txv_popup_notice_title);
            tvPopupNoticeTitle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.notice = app.notices.get(0);
                    Intent i1 = new Intent(getActivity(), NoticeActivity.class);
                    startActivity(i1);
                }
            });
            ImageView ivPopupClose = (ImageView) view.findViewById(R.id.stories_btn_popup_notice_close);
            ivPopupClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    rl.setVisibility(View.GONE);
                }
            });
        } else {
            rl.setVisibility(View.GONE);
        }

// ▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣ Set Story Search View ▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣
        edtSearch = (EditText)view.findViewById(R.id.stories_edt_search);
        edtSearch.setOnEditorActionListener (new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search, but returning true consumes
                // every editor action, so other actions do nothing in this box.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchStories();
                }
                return true;
            }
        });
        ImageView ivStoriesSearchButton = (ImageView)view.findViewById(R.id.stories_btn_search);
        ivStoriesSearchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchStories();
            }
        });

// ▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣ Set Story List ▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣
        adapter = new StoriesAdapt(this.context, app.stories, imageLoader);
        vStories = (ObservableListView) view.findViewById(R.id.stories_lsv);

// Touch observer Listener
        vStories.setScrollViewCallbacks(this);

        vStories.setAdapter(adapter);
        vStories.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // The list position indexes app.stories directly, which holds because the adapter
                // reads that same list.
                app.story = app.stories.get(position);
                // The server-side count update is started before the story screen opens and
                // nothing waits for its reply.
                updateCnt(String.valueOf(TypeUtil.toInt(app.story.get("id"))));

                // The view count is raised locally so the row shows it without a refetch; the sum
                // is a double, so a count of 7 is stored as 8.0, and the adapter passes it through
                // TypeUtil.toInt again to display it.
                double cnt = TypeUtil.toInt(app.story.get("cnt"));
                app.story.put("cnt", cnt + 1);

                Intent intent = new Intent(context, StoryActivity.class);
                // Started for a result, so the STORY_ACTIVITY branch of onActivityResult decides
                // afterwards whether the list is reloaded or rebuilt.
                startActivityForResult(intent, STORY_ACTIVITY);
                AnalyticsUtil.logEventStory(app);
            }
        });

// ▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣ Set Plus Button ▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣▣
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // The scroll-direction callbacks do nothing; the extra scroll listener passed here is what
        // drives loading further pages.
        fab.attachToListView(vStories, new ScrollDirectionListener() {
            @Override
            public void onScrollDown() {
            }
            @Override
            public void onScrollUp() {
            }
        }, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // More is loaded only while dataYn is true. The end is reached when the first
                // visible index plus the visible count equals the list size, for example 14 + 6 ==
                // 20 with 20 stories; the lock keeps repeated onScroll calls from firing while
                // that page loads.
                if (dataYn == true) {
                    // Check if reached end
                    if (firstVisibleItem + visibleItemCount == app.stories.size() && !mLockListView) {
                        // Incremented before addItems reads it, so after page 1 the request asks
                        // for page 2.
                        moreNum++;

                        addItems();
                    }
                } else {
                    Log.i("debug", "dataYn: " + dataYn);
                }
            }

        });
        // Started without a request code, so this activity's result does not reach
        // onActivityResult here.
        fab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SignInActivity.class);
                intent.putExtra("type", "StoryWrite");
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume: " + String.format("pageId[%d], fragId[%d]", app.pageId, app.fragId));
        super.onResume();
        // Redraws the rows when the fragment comes back to the foreground, picking up changes such
        // as the count raised in onItemClick.
        adapter.notifyDataSetChanged();
        AnalyticsUtil.setCurrentScreenFragmentStories(
                app, getActivity(), this, app.PAGE_STORIES, app.STORIES_VID);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Sign-in results carry a success extra; only the string true goes on, and the result code
        // then picks the next screen. This branch expects a non-null result intent.
        if(requestCode == SIGNIN_ACTIVITY){
            Bundle extras = data.getExtras();
            String signInYn = extras.getString("success");
            if("true".equals(signInYn)) {
                if(resultCode == NEXT_STORY_WRITE)   {
                    Intent intent = new Intent(getActivity(), PostWriteActivity.class);
                    startActivityForResult(intent, STORY_WRITE_ACTIVITY);
                } else if(resultCode == NEXT_SETTINGS) {
                    Intent intent = new Intent(getActivity(), SettingsActivity.class);
                    startActivity(intent);
                }
            }
        } else if(requestCode == STORY_WRITE_ACTIVITY) {
            // A story written with RESULT_OK is picked up by reloadStories, which puts stories
            // newer than the current first one on top.
            if(resultCode == Activity.RESULT_OK){
                reloadStories();
            }
        } else if(requestCode == STORY_ACTIVITY) {
            // RESULT_OK from the story screen prepends newer stories, while result code 11
            // replaces the whole list with page 1 through initStories; other codes leave the list
            // as it is.
            if(resultCode == Activity.RESULT_OK){
                    reloadStories();
            } else if(resultCode == 11) {
                initStories();
            }
        } else if(requestCode == 5) {
            Bundle extras = data.getExtras();
            String signInYn = extras.getString("success");
            if("true".equals(signInYn)) {
                if(resultCode == NEXT_STORY_WRITE)   {
                    Intent intent = new Intent(getActivity(), PostWriteActivity.class);
                    startActivityForResult(intent, STORY_WRITE_ACTIVITY);
                } else if(resultCode == NEXT_SETTINGS) {
                    Intent intent = new Intent(getActivity(), PostWriteActivity.class);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Loads page moreNum for the current search word in the background and appends it to
     * app.stories. The lock is set before the task starts and is released in onPostExecute,
     * together with dismissing the progress dialog.
     */
    private void addItems() {
        mLockListView = true;

        new AsyncTask<String, Void, Boolean>() {
            List<Map<String, Object>> stories;
            @Override
            protected Boolean doInBackground(String... params) {
                // The search word is read when the page is fetched, so paging continues whatever
                // search the box holds at that moment.
                searchWord = edtSearch.getText().toString();

                String searchWordStr = "";
                // Builds a query such as ?page=3&search_word= followed by the URI-encoded word;
                // the word part is left out when the box is empty.
                String moreNumStr = "?page=" + moreNum;

                if(!searchWord.equals("")) {
                    searchWordStr = "&search_word=" + Uri.encode(searchWord);
                }

                String url = app.baseUrl + "api/v1/stories" + moreNumStr + searchWordStr;
                stories = jParser.getListObject(url);

                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // A null result counts as an empty page, which appends nothing and, having fewer
                // than 10 items, ends paging.
                if(stories == null) {
                    stories = new ArrayList<Map<String , Object>>();
                }

                // Exactly 10 items means more may follow; 7 items, for example, are still appended
                // but set dataYn false, so onScroll stops loading.
                if (stories.size() == 10) {
                    dataYn = true;
                    for (Map<String , Object> item : stories)
                        app.stories.add(item);
                } else {
                    for (Map<String , Object> item : stories)
                        app.stories.add(item);
                    dataYn = false;
                }

                pdialog.dismiss();
                mLockListView = false;

                // success is true here on every run, since doInBackground returns true on its only
                // path.
                if (success == true)
                    adapter.notifyDataSetChanged();
            }
        }.execute(null, null, null);

        // Created after execute returns, which is still before onPostExecute can dismiss it,
        // because onPostExecute runs on the main thread only after this method finishes. onScroll
        // calls this only while dataYn is true, so the dialog is created on those calls.
        if (dataYn == true) {
            pdialog = new ProgressDialog(context);
            pdialog.setCancelable(false);
            pdialog.setMessage(getResources().getString(R.string.msg_load_more_stories));
            pdialog.setIndeterminate(true);
            pdialog.show();
        }
    }

    /**
     * Fetches page 1 of all stories and puts any newer than the current first one on top, keeping
     * the pages already loaded below them.
     */
    private void reloadStories() {
        // The search box is a view, so it is cleared here on the main thread.
        edtSearch.setText("");
        new AsyncTask<String, Void, String>() {
            List<Map<String, Object>> stories;
            @Override
            protected String doInBackground(String... params) {
                JSONParser jParser = new JSONParser();
                // The search word is dropped, so the next scroll-triggered page is fetched without
                // one.
                searchWord = "";
                // Page 1 holds the new stories. moreNum stays, since the pages loaded so far stay
                // in the list and the next scroll-triggered load asks for the page after them.
                String moreNumStr = "?page=" + 1;
                String url = app.baseUrl + "api/v1/stories" + moreNumStr;
                stories = jParser.getListObject(url);
                return "success";
            }

            @Override
            protected void onPostExecute(String result) {
                // Prepend stories newer than the current first one (all of them to an empty list),
                // here on the main thread, which the list view reads the adapter's list from.
                for (int i = stories.size() - 1; i >= 0; i--) {
                    // Walking from the last item to the first and inserting each at index 0 keeps
                    // the server's order on top: with page 25, 24, 23 and 23 shown first, 24 and
                    // then 25 are inserted, giving 25, 24, 23. Each check compares against the
                    // head just inserted.
                    Map<String, Object> item = stories.get(i);
                    if (app.stories.isEmpty() || TypeUtil.toInt(item.get("id")) > TypeUtil.toInt(app.stories.get(0).get("id")))
                        app.stories.add(0, item);
                }
                adapter.notifyDataSetChanged();
                // Paging goes on after a reload, with no search word.
                dataYn = true;
            }
        }.execute(null, null, null);
    }

    /**
     * Replaces the list with page 1 of the search results for the box's text, or keeps the list
     * and shows a toast when nothing matches.
     */
    private void searchStories() {
        searchWord = edtSearch.getText().toString();

        new AsyncTask<String, Void, String>() {
            List<Map<String, Object>> stories;

            @Override
            protected String doInBackground(String... params) {
                JSONParser jParser = new JSONParser();
                // Reset so that the next end-of-list scroll asks for page 2 of this search.
                moreNum = 1;
                searchWord = edtSearch.getText().toString();
                String searchWordStr = "";
                String moreNumStr = "?page=" + moreNum;
                if (!searchWord.equals("")) {
                    searchWordStr = "&search_word=" + Uri.encode(searchWord);
                }
                String url = app.baseUrl + "api/v1/stories" + moreNumStr + searchWordStr;
                stories = jParser.getListObject(url);

                // An empty result leaves the current list untouched and only shows a toast. The
                // list is cleared and replaced, on the main thread, only when something was found.
                if (stories.size() == 0) {
                    return "nodata";
                } else {
                    // Fewer than 10 results marks the last page: 4 results give successlast and
                    // end paging, while a full page of 10 gives successmore.
                    if(stories.size() < 10) {
                        return "successlast";
                    } else {
                        return "successmore";
                    }
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (!result.equals("nodata")) {
                    app.stories.clear();
                    for (int i = 0; i < stories.size(); i++) {
                        Map<String, Object> item = stories.get(i);
                        app.stories.add(item);
                    }
                }
                if (result.equals("successmore")) {
                    adapter.notifyDataSetChanged();
                    dataYn = true;
                    // The keyboard is hidden only after a search that found results.
                    InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMgr.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
                } else if (result.equals("successlast")) {
                    adapter.notifyDataSetChanged();
                    dataYn = false;
                    InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMgr.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
                } else {
                    Toast.makeText(context, "검색 결과가 없습니다.", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Replaces the list with page 1 of all stories, so paging restarts after page 1 with no search
     * word.
     */
    private void initStories() {
        edtSearch.setText("");
        new AsyncTask<String, Void, String>() {
            List<Map<String, Object>> stories;
            @Override
            protected String doInBackground(String... params) {
                JSONParser jParser = new JSONParser();
                stories = jParser.getListObject(app.baseUrl + "api/v1/stories" + "?page=1");
                return "success";
            }

            @Override
            protected void onPostExecute(String result) {
                // Cleared and refilled rather than replaced, because the adapter holds a reference
                // to this same list object.
                app.stories.clear();
                for(int i = 0; i < stories.size(); i++) {
                    Map<String, Object> item = stories.get(i);
                    app.stories.add(item);
                }
                searchWord = "";
                // These match the page just loaded, so the next scroll asks for page 2 of all
                // stories.
                moreNum = 1;
                dataYn = true;
                adapter.notifyDataSetChanged();
            }
        }.execute(null, null, null);
    }

    /**
     * Fetches one story into app.story, putting id in place of the :id placeholder in
     * app.urlStory, then redraws the rows.
     */
    private void loadStory(final String id) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                JSONParser jParser = new JSONParser();
                String url = app.baseUrl + app.urlStory.replace(":id", id);
                app.story = jParser.getMapObject(url);

                return "success";
            }

            @Override
            protected void onPostExecute(String result) {
                adapter.notifyDataSetChanged();
            }
        }.execute(null, null, null);
    }

    /**
     * Sends a partial update for the story id only when the ANALYTICS_ON flag is set; onItemClick
     * raises the local count either way, and a failure is only logged.
     */
    private void updateCnt(String id) {

        if(MyHouseApp.getAppDataForBool("ANALYTICS_ON")) {
            StoryServiceImp service = new StoryServiceImp(context);

            service.partialUpdate("id", id, new BaseAHttpResHandler(Post.class) {
                @Override
                public void onSuccess(Object response) {
                    super.onSuccess(response);
                }

                @Override
                public void onFailure(Throwable error) {
                    super.onFailure(error);
                    Log.e("UpdateStoryCnt", "Put onFailure : " + error.toString());
                }
            });
        }

    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {}

    @Override
    public void onDownMotionEvent() {}

    /**
     * At the end of a gesture an upward scroll hides the action bar and a downward one shows it;
     * the isShowing checks skip calls that would change nothing. The cast expects the fragment to
     * be hosted by MainActivity.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        ActionBar ab = ((MainActivity)context).getSupportActionBar();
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
