/*
 * Supplies the notice-specific parts of BaseCommentActivity. onCreate hands it the item type, id
 * and comment views and fills title, date and content once from app.notice. It then reloads the
 * comments, and loadComments and commentsAdapter tell the base where comments come from and how to
 * list them.
 */
package com.cyvaria.myhouse1.app.sympathy.notice;

import android.os.Bundle;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.base.activity.BaseCommentActivity;
import com.cyvaria.myhouse1.util.AnalyticsUtil;
import com.cyvaria.myhouse1.util.TypeUtil;

/**
 * Notice detail page. Shows app.notice, which the caller sets before starting this screen, and its
 * comments; a member writes a comment.
 */
public class NoticeActivity extends BaseCommentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);

        setBackActionBar(R.layout.custom_actionbar, "공지사항");

        setItem("Notice", String.valueOf(TypeUtil.toInt(app.notice.get("id"))));
        ((TextView) findViewById(R.id.notice_title)).setText((String) app.notice.get("title"));
        ((TextView) findViewById(R.id.notice_created_at)).setText(TypeUtil.toDateTime((String) app.notice.get("created_at")));
        ((TextView) findViewById(R.id.notice_content)).setText((String) app.notice.get("content"));

        setComments((LinearLayout) findViewById(R.id.notice_comments), (EditText) findViewById(R.id.notice_comment_content), findViewById(R.id.notice_comment_send));

        // The notice text is not refetched; only the comments are loaded from the server.
        reloadComments();

        // Analytics
        AnalyticsUtil.setCurrentScreenActivityNotice(app, this);
    }

    @Override
    protected void loadComments() {
        // The :notice_id in the template is replaced with itemId, and the result replaces
        // app.noticeReplies.
        app.noticeReplies = jParser.getListObject(app.baseUrl + app.urlNoticeComments.replace(":notice_id", itemId));
    }

    @Override
    protected BaseAdapter commentsAdapter() {
        // Built over the list in the field at call time, so it shows what the last loadComments
        // stored.
        return new NoticeRepliesAdapt(this, app.noticeReplies, imageLoader);
    }
}
