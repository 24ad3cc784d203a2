package com.cyvaria.myhouse1.app.story.story;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.cyvaria.myhouse1.app.net.StoryServiceImp;
import com.cyvaria.myhouse1.app.sympathy.posts.BottomBar;
import com.cyvaria.myhouse1.app.story.storywrite.StoryModifyActivity;
import com.cyvaria.myhouse1.base.activity.BaseFActivity;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.util.AnalyticsUtil;
import com.cyvaria.myhouse1.util.TypeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Story detail page. Shows app.story, which the caller sets before starting this screen: its
 * pictures, emotions and comments. The member comments, leaves an emoticon and keeps the story in
 * favourites; the author edits and deletes it. Result 11 tells the list to reload.
 */
public class StoryActivity extends BaseFActivity {
    private static final String TAG = "StoryActivity";
    public static final int STORY_MODIFY_ACTIVITY = 1;

    private String storyId;
    private ViewPager viewpager;
    private LinearLayout llEmotions, llComments;
    private Button btnFavorite;
    private EditText edtComment;

    /**
     * One StoryImage page per picture. A state adapter, so a new adapter after an edit drops the
     * old pages.
     */
    public static class StoryViewPagerAdapt extends FragmentStatePagerAdapter {
        int imgCnt;

        public StoryViewPagerAdapt(FragmentManager fragmentManager, int imgCnt) {
            super(fragmentManager);
            this.imgCnt = imgCnt;
        }

        @Override
        public int getCount() {
            return imgCnt;
        }

        @Override
        public Fragment getItem(int position) {
            return StoryImage.create(position, imgCnt);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story);

        //-- 액션바 모습설정
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        View actionBarView = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
        ((TextView) actionBarView.findViewById(R.id.cab_tv_title)).setText("스토리");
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

        storyId = String.valueOf(TypeUtil.toInt(app.story.get("id")));
        viewpager = (ViewPager) findViewById(R.id.story_viewpager);
        llEmotions = (LinearLayout) findViewById(R.id.story_emotions);
        llComments = (LinearLayout) findViewById(R.id.story_comments);
        edtComment = (EditText) findViewById(R.id.story_comment_content);

        findViewById(R.id.story_comment_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createComment();
            }
        });

        // 표정 선택 바: 이모티콘마다 하나씩, 바가 펼친 dialog_post_emoticon 안에
        LinearLayout bottomBar = (LinearLayout) ((BottomBar) findViewById(R.id.story_bottom_bar)).getChildAt(0);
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

        btnFavorite = (Button) findViewById(R.id.story_favorite);
        btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite();
            }
        });

        findViewById(R.id.story_modify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StoryActivity.this, StoryModifyActivity.class);
                intent.putExtra("story", (Serializable) app.story);
                startActivityForResult(intent, STORY_MODIFY_ACTIVITY);
            }
        });
        findViewById(R.id.story_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(StoryActivity.this)
                        .setMessage("삭제하시겠습니까?")
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteStory();
                            }
                        })
                        .setNegativeButton("취소", null)
                        .show();
            }
        });

        // 이전 글의 표정으로 수정하지 않도록 비워 두고 읽어 온다
        app.storyEmotions = new ArrayList<Map<String, Object>>();
        setStory();
        reloadEmotions();
        reloadComments();

        // Analytics
        AnalyticsUtil.setCurrentScreenActivityStory(app, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == STORY_MODIFY_ACTIVITY && resultCode == RESULT_OK) {
            reloadStory();
        }
    }

    private void setStory() {
        ((TextView) findViewById(R.id.story_title)).setText((String) app.story.get("title"));
        ((TextView) findViewById(R.id.story_member_nickname)).setText((String) app.story.get("member_nickname"));
        ((TextView) findViewById(R.id.story_created_at)).setText(TypeUtil.toDateTime((String) app.story.get("created_at")));
        ((TextView) findViewById(R.id.story_content)).setText((String) app.story.get("content"));

        List<Map<String, Object>> pictures = (List<Map<String, Object>>) app.story.get("pictures");
        int imgCnt = pictures == null ? 0 : pictures.size();
        viewpager.setAdapter(new StoryViewPagerAdapt(getSupportFragmentManager(), imgCnt));
        viewpager.setVisibility(imgCnt > 0 ? View.VISIBLE : View.GONE);

        // 작성자만 수정/삭제
        boolean mine = app.member != null && TypeUtil.toInt(app.story.get("member_id")) == TypeUtil.toInt(app.member.get("id"));
        findViewById(R.id.story_owner_buttons).setVisibility(mine ? View.VISIBLE : View.GONE);
        setFavorite();
    }

    private void reloadStory() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                app.story = jParser.getMapObject(app.baseUrl + app.urlStory.replace(":id", storyId));
                return "success";
            }

            @Override
            protected void onPostExecute(String result) {
                setStory();
                setResult(11);
            }
        }.execute(null, null, null);
    }

    private void reloadEmotions() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                app.storyEmotions = jParser.getListObject(app.baseUrl + app.urlStoryEmotions.replace(":story_id", storyId));
                return "success";
            }

            @Override
            protected void onPostExecute(String result) {
                fill(llEmotions, new StoryEmotionsAdapt(StoryActivity.this, app.storyEmotions, imageLoader));
            }
        }.execute(null, null, null);
    }

    /**
     * Called by StoryCommentsAdapt after it deletes a comment, and after a comment is written.
     */
    public void reloadComments() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                app.storyComments = jParser.getListObject(app.baseUrl + app.urlStoryComments.replace(":story_id", storyId));
                return "success";
            }

            @Override
            protected void onPostExecute(String result) {
                fill(llComments, new StoryCommentsAdapt(StoryActivity.this, app.storyComments, imageLoader));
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
            intent.putExtra("type", "Story");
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
        comment.setCommentable_id(storyId);
        comment.setCommentable_type("Story");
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
                Toast.makeText(StoryActivity.this, "댓글 등록에 실패하였습니다.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A member has one emotion per story: the first pick creates it, a later pick changes it.
     */
    private void sendEmotion(String emoticonId) {
        if (!signedIn()) return;
        Emotion emotion = new Emotion();
        emotion.setMember_id(memberId());
        emotion.setEmoticon_id(emoticonId);
        emotion.setEmotable_id(storyId);
        emotion.setEmotable_type("Story");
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
        for (Map<String, Object> mine : app.storyEmotions) {
            if (TypeUtil.toInt(mine.get("member_id")) == TypeUtil.toInt(app.member.get("id"))) {
                emotion.setId(TypeUtil.toInt(mine.get("id")));
                emotionServiceImp.update(emotion, handler);
                return;
            }
        }
        emotionServiceImp.create(emotion, handler);
    }

    /**
     * The member's favourite for this story in app.myFavorites, or null.
     */
    private Map<String, Object> myFavorite() {
        if (app.member == null) return null;
        for (Map<String, Object> favorite : app.myFavorites) {
            if ("Story".equals(favorite.get("favorable_type")) && String.valueOf(TypeUtil.toInt(favorite.get("favorable_id"))).equals(storyId))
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
            fav.setFavorable_id(storyId);
            fav.setFavorable_type("Story");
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

    private void deleteStory() {
        new StoryServiceImp(this).delete("id", storyId, new BaseAHttpResHandler(Result.class) {
            @Override
            public void onSuccess(Object data) {
                super.onSuccess(data);
                Toast.makeText(StoryActivity.this, "삭제되었습니다.", Toast.LENGTH_SHORT).show();
                setResult(11);
                finish();
            }

            @Override
            public void onFailure(Throwable e) {
                super.onFailure(e);
                Log.e(TAG, "delete onFailure : " + e.toString());
                Toast.makeText(StoryActivity.this, "삭제에 실패하였습니다.", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
