package com.cyvaria.myhouse1.app.sympathy.notice;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.auth.SignInActivity;
import com.cyvaria.myhouse1.app.model.Comment;
import com.cyvaria.myhouse1.app.model.Result;
import com.cyvaria.myhouse1.app.net.CommentServiceImp;
import com.cyvaria.myhouse1.base.activity.BaseFActivity;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.util.AnalyticsUtil;
import com.cyvaria.myhouse1.util.TypeUtil;

/**
 * Notice detail page. Shows app.notice, which the caller sets before starting this screen, and its
 * comments; a member writes a comment.
 */
public class NoticeActivity extends BaseFActivity {
    private static final String TAG = "NoticeActivity";

    private String noticeId;
    private LinearLayout llComments;
    private EditText edtComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);

        //-- 액션바 모습설정
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        View actionBarView = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
        ((TextView) actionBarView.findViewById(R.id.cab_tv_title)).setText("공지사항");
        ImageButton ibLeft = (ImageButton) actionBarView.findViewById(R.id.cab_ib_left);
        ibLeft.setImageResource(R.drawable.header_icon_back);
        ibLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        actionBarView.findViewById(R.id.cab_ib_right).setVisibility(View.INVISIBLE);
        actionBar.setCustomView(actionBarView);
        actionBar.setDisplayShowCustomEnabled(true);

        noticeId = String.valueOf(TypeUtil.toInt(app.notice.get("id")));
        ((TextView) findViewById(R.id.notice_title)).setText((String) app.notice.get("title"));
        ((TextView) findViewById(R.id.notice_created_at)).setText(TypeUtil.toDateTime((String) app.notice.get("created_at")));
        ((TextView) findViewById(R.id.notice_content)).setText((String) app.notice.get("content"));

        llComments = (LinearLayout) findViewById(R.id.notice_comments);
        edtComment = (EditText) findViewById(R.id.notice_comment_content);
        findViewById(R.id.notice_comment_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createComment();
            }
        });

        reloadComments();

        // Analytics
        AnalyticsUtil.setCurrentScreenActivityNotice(app, this);
    }

    /**
     * Called by NoticeRepliesAdapt after it deletes a comment, and after a comment is written.
     * The page scrolls as a whole, so the rows go into a LinearLayout, not a ListView.
     */
    public void reloadComments() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                app.noticeReplies = jParser.getListObject(app.baseUrl + app.urlNoticeComments.replace(":notice_id", noticeId));
                return "success";
            }

            @Override
            protected void onPostExecute(String result) {
                NoticeRepliesAdapt adapter = new NoticeRepliesAdapt(NoticeActivity.this, app.noticeReplies, imageLoader);
                llComments.removeAllViews();
                for (int i = 0; i < adapter.getCount(); i++) {
                    llComments.addView(adapter.getView(i, null, llComments));
                }
            }
        }.execute(null, null, null);
    }

    private void createComment() {
        if (app.member == null) {
            Intent intent = new Intent(this, SignInActivity.class);
            intent.putExtra("type", "Notice");
            startActivity(intent);
            return;
        }
        String content = edtComment.getText().toString();
        if (content.trim().equals("")) {
            Toast.makeText(this, "댓글을 입력해 주세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        Comment comment = new Comment();
        comment.setContent(content);
        comment.setMember_id(String.valueOf(TypeUtil.toInt(app.member.get("id"))));
        comment.setCommentable_id(noticeId);
        comment.setCommentable_type("Notice");
        comment.setAuth_token(MyHouseApp.memberAuthToken);
        new CommentServiceImp(this).create(comment, new BaseAHttpResHandler(Result.class) {
            @Override
            public void onSuccess(Object data) {
                super.onSuccess(data);
                edtComment.setText("");
                reloadComments();
            }

            @Override
            public void onFailure(Throwable e) {
                super.onFailure(e);
                Log.e(TAG, "comment onFailure : " + e.toString());
                Toast.makeText(NoticeActivity.this, "댓글 등록에 실패하였습니다.", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
