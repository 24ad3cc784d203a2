/*
 * A list fragment that shows the shared app.posts list in an ObservableListView and hides or shows
 * the host's action bar with the scroll direction. One instance is kept in a static field and
 * handed out by getInstance. Tapping a row stores that post in app.sympathy and asks MainActivity
 * to replace the fragment with the one for SYMPATHY_VID. A successful post-write result refetches
 * the list on a background thread.
 */
package com.cyvaria.myhouse1.app.sympathy.posts;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.main.MainActivity;
import com.cyvaria.myhouse1.app.sympathy.postwrite.PostWriteActivity;
import com.cyvaria.myhouse1.app.util.JSONParser;
import com.cyvaria.myhouse1.base.fragment.BaseFragment;

public class ObservablePosts extends BaseFragment implements ObservableScrollViewCallbacks {

    public static final int SIGNIN_ACTIVITY = 1;
    public static final int POST_WRITE_ACTIVITY = 2;

    PostsAdapt adapter;
    ObservableListView vSympathies;
    View view;

    /**
     * Created on the first getInstance call and reused afterwards, so the same fragment object,
     * with its fields, is returned each time.
     */
    static ObservablePosts instance;

    public static ObservablePosts getInstance() {
        if (instance == null) {
            instance = new ObservablePosts();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_observable_posts, container, false);

        // Records in the shared app object which fragment is showing.
        app.fragId = app.SYMPATHIES_VID;

        final RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.posts_popup_notice);
        final EditText edtSearch = (EditText) view.findViewById(R.id.posts_edt_search);
        ImageView btnNoticeClose = (ImageView) view.findViewById(R.id.posts_btn_popup_notice_close);

        btnNoticeClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl.setVisibility(View.GONE);
            }
        });

        adapter = new PostsAdapt(context, app.posts, imageLoader);


        vSympathies = (ObservableListView) view.findViewById(R.id.posts_lsv);
        vSympathies.setScrollViewCallbacks(this);

        vSympathies.setAdapter(adapter);

        vSympathies.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes app.posts directly, so rows and list entries must stay in the
                // same order.
                app.sympathy = app.posts.get(position);
                ((MainActivity) getActivity()).fragmentReplace(app.SYMPATHY_VID);
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results from either screen are ignored.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == SIGNIN_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                // Expects data with a "success" extra. Only the exact string "true" opens the
                // post-write screen, which is started without a request code, so its result does
                // not come back here.
                if ("true".equals(data.getExtras().getString("success"))) {
                        Intent intent = new Intent(getActivity(), PostWriteActivity.class);
                        startActivity(intent);
                }
            }
        } else if (requestCode == POST_WRITE_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                reloadPosts();
            }
        }
    }

    private void reloadPosts() {
        new AsyncTask<String, Void, String>() {
            protected String doInBackground(String... args) {
                JSONParser jParser = new JSONParser();
                // Runs on a worker thread and assigns a new list to app.posts rather than filling
                // the existing one. The result string is only logged.
                app.posts = jParser.getListObject(app.baseUrl + "api/v1/posts");
                Log.d("debug", "posts: "+ app.posts);
                return "success";
            }

            protected void onPostExecute(String msg) {
                Log.d("onPostExecute", "msg: "+ msg);
            }
        }.execute(null, null, null);
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // The context must be a MainActivity. An UP scroll hides the action bar and a DOWN scroll
        // shows it, each only when needed. Any other state leaves it as it is.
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
