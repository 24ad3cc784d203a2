package com.cyvaria.myhouse1.base.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.app.auth.SignInActivity;
import com.cyvaria.myhouse1.app.model.Comment;
import com.cyvaria.myhouse1.app.model.Result;
import com.cyvaria.myhouse1.app.net.CommentServiceImp;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.util.TypeUtil;

/**
 * Detail page of an item members comment on (a post, story or notice): its comment list and the
 * box a member writes a comment in. The subclass calls setItem and setComments in onCreate and says
 * how its comments are read and shown.
 */
public abstract class BaseCommentActivity extends BaseBackActivity {
    protected final String TAG = getClass().getSimpleName(); // the screen's own class name
    protected String itemType;
    protected String itemId;
    private LinearLayout llComments;
    private EditText edtComment;

    /**
     * itemType ("Post", "Story", "Notice") is the commentable, emotable and favorable type, and the
     * type the sign-in screen gets; itemId is the item's id.
     */
    protected void setItem(String itemType, String itemId) {
        this.itemType = itemType;
        this.itemId = itemId;
    }

    /**
     * The container the comment rows go into, and the comment box with its send button.
     */
    protected void setComments(LinearLayout llComments, EditText edtComment, View btnSend) {
        this.llComments = llComments;
        this.edtComment = edtComment;
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createComment();
            }
        });
    }

    /**
     * Reads the item's comments into its list on app. Runs off the main thread.
     */
    protected abstract void loadComments();

    /**
     * An adapter over the list loadComments read.
     */
    protected abstract BaseAdapter commentsAdapter();

    /**
     * Called by the comments adapter after it deletes a comment, and after a comment is written.
     */
    public void reloadComments() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                loadComments();
                return "success";
            }

            @Override
            protected void onPostExecute(String result) {
                fill(llComments, commentsAdapter());
            }
        }.execute(null, null, null);
    }

    /**
     * Puts every row of the adapter into the container; the page scrolls as a whole, so no
     * ListView.
     */
    protected void fill(LinearLayout container, BaseAdapter adapter) {
        container.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            container.addView(adapter.getView(i, null, container));
        }
    }

    /**
     * Without a member, opens the sign-in screen and returns false.
     */
    protected boolean signedIn() {
        if (app.member == null) {
            Intent intent = new Intent(this, SignInActivity.class);
            intent.putExtra("type", itemType);
            startActivity(intent);
            return false;
        }
        return true;
    }

    protected String memberId() {
        return String.valueOf(TypeUtil.toInt(app.member.get("id")));
    }

    private void createComment() {
        if (!signedIn()) return;
        String content = edtComment.getText().toString();
        if (content.trim().equals("")) {
            Toast.makeText(this, "댓글을 입력해 주세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        Comment comment = new Comment();
        comment.setContent(content);
        comment.setMember_id(memberId());
        comment.setCommentable_id(itemId);
        comment.setCommentable_type(itemType);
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
                Toast.makeText(BaseCommentActivity.this, "댓글 등록에 실패하였습니다.", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
