package com.cyvaria.myhouse1.app.sympathy.post;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.auth.SignInActivity;
import com.cyvaria.myhouse1.app.model.Comment;
import com.cyvaria.myhouse1.app.model.Emotion;
import com.cyvaria.myhouse1.app.model.Favorite;
import com.cyvaria.myhouse1.app.model.Result;
import com.cyvaria.myhouse1.app.net.CommentServiceImp;
import com.cyvaria.myhouse1.app.net.EmotionServiceImp;
import com.cyvaria.myhouse1.app.net.FavoriteServiceImp;
import com.cyvaria.myhouse1.app.net.PostServiceImp;
import com.cyvaria.myhouse1.app.sympathy.posts.BottomBar;
import com.cyvaria.myhouse1.app.sympathy.postwrite.PostModifyActivity;
import com.cyvaria.myhouse1.base.activity.BaseFActivity;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.util.AnalyticsUtil;
import com.cyvaria.myhouse1.util.TypeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Post detail page. Shows app.sympathy, which the caller sets before starting this screen: its
 * pictures, links, emotions and comments. The member comments, leaves an emoticon and keeps the
 * post in favourites; the author edits and deletes it. Result 11 tells the list to reload.
 */
public class PostActivity extends BaseFActivity {
    private static final String TAG = "PostActivity";
    public static final int POST_MODIFY_ACTIVITY = 1;

    private String postId;
    private ViewPager viewpager;
    private LinearLayout llLinks, llEmotions, llComments;
    private Button btnFavorite;
    private EditText edtComment;

    /**
     * One PostImage page per picture. A state adapter, so a new adapter after an edit drops the
     * old pages.
     */
    public static class PostViewPagerAdapt extends FragmentStatePagerAdapter {
        int imgCnt;

        public PostViewPagerAdapt(FragmentManager fragmentManager, int imgCnt) {
            super(fragmentManager);
            this.imgCnt = imgCnt;
        }

        @Override
        public int getCount() {
            return imgCnt;
        }

        @Override
        public Fragment getItem(int position) {
            return PostImage.create(position, imgCnt);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        //-- 액션바 모습설정
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        View actionBarView = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
        ((TextView) actionBarView.findViewById(R.id.cab_tv_title)).setText("포스트");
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

        postId = String.valueOf(TypeUtil.toInt(app.sympathy.get("id")));
        viewpager = (ViewPager) findViewById(R.id.post_viewpager);
        llLinks = (LinearLayout) findViewById(R.id.post_links);
        llEmotions = (LinearLayout) findViewById(R.id.post_emotions);
        llComments = (LinearLayout) findViewById(R.id.post_comments);
        edtComment = (EditText) findViewById(R.id.post_comment_content);

        findViewById(R.id.post_comment_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createComment();
            }
        });

        // 표정 선택 바: 이모티콘마다 하나씩
        BottomBar bottomBar = (BottomBar) findViewById(R.id.post_bottom_bar);
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        for (final Map<String, Object> emoticon : app.emoticons) {
            ImageView iv = new ImageView(this);
            iv.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            iv.setImageResource(R.drawable.reply_heart_full);
            imageLoader.displayImage(app.baseUrl + ((Map) emoticon.get("photo")).get("url"), iv);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendEmotion(String.valueOf(TypeUtil.toInt(emoticon.get("id"))));
                }
            });
            bottomBar.addView(iv);
        }

        btnFavorite = (Button) findViewById(R.id.post_favorite);
        btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite();
            }
        });

        findViewById(R.id.post_modify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PostActivity.this, PostModifyActivity.class);
                intent.putExtra("post", (Serializable) app.sympathy);
                startActivityForResult(intent, POST_MODIFY_ACTIVITY);
            }
        });
        findViewById(R.id.post_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(PostActivity.this)
                        .setMessage("삭제하시겠습니까?")
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deletePost();
                            }
                        })
                        .setNegativeButton("취소", null)
                        .show();
            }
        });

        // 이전 글의 표정으로 수정하지 않도록 비워 두고 읽어 온다
        app.postEmotions = new ArrayList<Map<String, Object>>();
        setPost();
        reloadEmotions();
        reloadComments();

        // Analytics
        AnalyticsUtil.setCurrentScreenActivityPost(app, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == POST_MODIFY_ACTIVITY && resultCode == RESULT_OK) {
            reloadPost();
        }
    }

    private void setPost() {
        ((TextView) findViewById(R.id.post_title)).setText((String) app.sympathy.get("title"));
        ((TextView) findViewById(R.id.post_member_nickname)).setText((String) app.sympathy.get("member_nickname"));
        ((TextView) findViewById(R.id.post_created_at)).setText(TypeUtil.toDateTime((String) app.sympathy.get("created_at")));
        ((TextView) findViewById(R.id.post_content)).setText((String) app.sympathy.get("content"));

        List<Map<String, Object>> pictures = (List<Map<String, Object>>) app.sympathy.get("pictures");
        int imgCnt = pictures == null ? 0 : pictures.size();
        viewpager.setAdapter(new PostViewPagerAdapt(getSupportFragmentManager(), imgCnt));
        viewpager.setVisibility(imgCnt > 0 ? View.VISIBLE : View.GONE);

        // 링크 미리보기 (글쓰기의 item_post_link 모양, 닫기 없이)
        llLinks.removeAllViews();
        List<Map<String, Object>> links = (List<Map<String, Object>>) app.sympathy.get("links");
        if (links != null) {
            for (final Map<String, Object> link : links) {
                View v = getLayoutInflater().inflate(R.layout.item_post_link, llLinks, false);
                v.findViewById(R.id.img_close).setVisibility(View.GONE);
                imageLoader.displayImage((String) link.get("image"), (ImageView) v.findViewById(R.id.img_thumbnail));
                ((TextView) v.findViewById(R.id.txv_title)).setText((String) link.get("title"));
                ((TextView) v.findViewById(R.id.txv_content)).setText((String) link.get("description"));
                ((TextView) v.findViewById(R.id.txv_site)).setText((String) link.get("site"));
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) link.get("addr"))));
                    }
                });
                llLinks.addView(v);
            }
        }

        // 작성자만 수정/삭제
        boolean mine = app.member != null && TypeUtil.toInt(app.sympathy.get("member_id")) == TypeUtil.toInt(app.member.get("id"));
        findViewById(R.id.post_owner_buttons).setVisibility(mine ? View.VISIBLE : View.GONE);
        setFavorite();
    }

    private void reloadPost() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                app.sympathy = jParser.getMapObject(app.baseUrl + app.urlPost.replace(":id", postId));
                return "success";
            }

            @Override
            protected void onPostExecute(String result) {
                setPost();
                setResult(11);
            }
        }.execute(null, null, null);
    }

    private void reloadEmotions() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                app.postEmotions = jParser.getListObject(app.baseUrl + app.urlPostEmotions.replace(":post_id", postId));
                return "success";
            }

            @Override
            protected void onPostExecute(String result) {
                fill(llEmotions, new PostEmotionsAdapt(PostActivity.this, app.postEmotions, imageLoader));
            }
        }.execute(null, null, null);
    }

    /**
     * Called by PostRepliesAdapt after it deletes a comment, and after a comment is written.
     */
    public void reloadComments() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                app.sympathyReplies = jParser.getListObject(app.baseUrl + app.urlPostComments.replace(":post_id", postId));
                return "success";
            }

            @Override
            protected void onPostExecute(String result) {
                fill(llComments, new PostRepliesAdapt(PostActivity.this, app.sympathyReplies, imageLoader));
            }
        }.execute(null, null, null);
    }

    /**
     * Puts every row of the adapter into the container; the page scrolls as a whole, so no
     * ListView.
     */
    private void fill(LinearLayout container, BaseAdapter adapter) {
        container.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            container.addView(adapter.getView(i, null, container));
        }
    }

    /**
     * Without a member, opens the sign-in screen and returns false.
     */
    private boolean signedIn() {
        if (app.member == null) {
            Intent intent = new Intent(this, SignInActivity.class);
            intent.putExtra("type", "Post");
            startActivity(intent);
            return false;
        }
        return true;
    }

    private String memberId() {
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
        comment.setCommentable_id(postId);
        comment.setCommentable_type("Post");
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
                Toast.makeText(PostActivity.this, "댓글 등록에 실패하였습니다.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A member has one emotion per post: the first pick creates it, a later pick changes it.
     */
    private void sendEmotion(String emoticonId) {
        if (!signedIn()) return;
        Emotion emotion = new Emotion();
        emotion.setMember_id(memberId());
        emotion.setEmoticon_id(emoticonId);
        emotion.setEmotable_id(postId);
        emotion.setEmotable_type("Post");
        emotion.setAuth_token(MyHouseApp.memberAuthToken);

        BaseAHttpResHandler handler = new BaseAHttpResHandler(Result.class) {
            @Override
            public void onSuccess(Object data) {
                super.onSuccess(data);
                reloadEmotions();
            }

            @Override
            public void onFailure(Throwable e) {
                super.onFailure(e);
                Log.e(TAG, "emotion onFailure : " + e.toString());
            }
        };
        EmotionServiceImp emotionServiceImp = new EmotionServiceImp(this);
        for (Map<String, Object> mine : app.postEmotions) {
            if (TypeUtil.toInt(mine.get("member_id")) == TypeUtil.toInt(app.member.get("id"))) {
                emotion.setId(TypeUtil.toInt(mine.get("id")));
                emotionServiceImp.update(emotion, handler);
                return;
            }
        }
        emotionServiceImp.create(emotion, handler);
    }

    /**
     * The member's favourite for this post in app.myFavorites, or null.
     */
    private Map<String, Object> myFavorite() {
        if (app.member == null) return null;
        for (Map<String, Object> favorite : app.myFavorites) {
            if ("Post".equals(favorite.get("favorable_type")) && String.valueOf(TypeUtil.toInt(favorite.get("favorable_id"))).equals(postId))
                return favorite;
        }
        return null;
    }

    private void setFavorite() {
        btnFavorite.setText(myFavorite() == null ? "즐겨찾기" : "즐겨찾기 해제");
    }

    private void toggleFavorite() {
        if (!signedIn()) return;
        BaseAHttpResHandler handler = new BaseAHttpResHandler(Result.class) {
            @Override
            public void onSuccess(Object data) {
                super.onSuccess(data);
                reloadFavorites();
            }

            @Override
            public void onFailure(Throwable e) {
                super.onFailure(e);
                Log.e(TAG, "favorite onFailure : " + e.toString());
            }
        };
        Map<String, Object> favorite = myFavorite();
        if (favorite == null) {
            Favorite fav = new Favorite();
            fav.setMember_id(memberId());
            fav.setFavorable_id(postId);
            fav.setFavorable_type("Post");
            fav.setAuth_token(MyHouseApp.memberAuthToken);
            new FavoriteServiceImp(this).create(fav, handler);
        } else {
            new FavoriteServiceImp(this).destroy(memberId(), String.valueOf(TypeUtil.toInt(favorite.get("id"))), handler);
        }
    }

    /**
     * Refills app.myFavorites in place, since the favourites grid keeps that same list.
     */
    private void reloadFavorites() {
        new AsyncTask<String, Void, List<Map<String, Object>>>() {
            @Override
            protected List<Map<String, Object>> doInBackground(String... params) {
                return jParser.getListObject(app.baseUrl + app.urlMyFavorites + memberId());
            }

            @Override
            protected void onPostExecute(List<Map<String, Object>> favorites) {
                app.myFavorites.clear();
                app.myFavorites.addAll(favorites);
                setFavorite();
            }
        }.execute(null, null, null);
    }

    private void deletePost() {
        new PostServiceImp(this).delete("id", postId, new BaseAHttpResHandler(Result.class) {
            @Override
            public void onSuccess(Object data) {
                super.onSuccess(data);
                // 내 글 목록에서도 뺀다 (설정 화면 어댑터가 같은 목록을 쥐고 있다)
                for (int i = app.mySympathies.size() - 1; i >= 0; i--) {
                    if (String.valueOf(TypeUtil.toInt(app.mySympathies.get(i).get("id"))).equals(postId))
                        app.mySympathies.remove(i);
                }
                Toast.makeText(PostActivity.this, "삭제되었습니다.", Toast.LENGTH_SHORT).show();
                setResult(11);
                finish();
            }

            @Override
            public void onFailure(Throwable e) {
                super.onFailure(e);
                Log.e(TAG, "delete onFailure : " + e.toString());
                Toast.makeText(PostActivity.this, "삭제에 실패하였습니다.", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
