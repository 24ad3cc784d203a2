/*
 * Shows one post from app.sympathy as a detail page whose loading, emotions, comments, favourites
 * and owner actions run in BaseArticleActivity, with this class supplying the post's URLs,
 * adapters and views. onCreate must hand every view to the base class before showItem runs, since
 * showItem ends in setFavorite, which writes to the favourite button. The loaders run off the main
 * thread and store their results on app, and the adapters and showItem read them back from there.
 */
package com.cyvaria.myhouse1.app.sympathy.post;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.net.PostServiceImp;
import com.cyvaria.myhouse1.app.sympathy.posts.BottomBar;
import com.cyvaria.myhouse1.app.sympathy.postwrite.PostModifyActivity;
import com.cyvaria.myhouse1.base.activity.BaseArticleActivity;
import com.cyvaria.myhouse1.base.net.BaseService;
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
public class PostActivity extends BaseArticleActivity {
    private ViewPager viewpager;
    private LinearLayout llLinks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        setBackActionBar(R.layout.custom_actionbar, "포스트");

        // itemId must be set before the reloads below, since loadEmotions and loadComments put it
        // into their URLs and the emotion, comment and favourite requests send it.
        setItem("Post", String.valueOf(TypeUtil.toInt(app.sympathy.get("id"))));
        viewpager = (ViewPager) findViewById(R.id.post_viewpager);
        llLinks = (LinearLayout) findViewById(R.id.post_links);
        setComments((LinearLayout) findViewById(R.id.post_comments), (EditText) findViewById(R.id.post_comment_content), findViewById(R.id.post_comment_send));
        // The emoticon picker buttons are added to the first child of the bottom bar, not to the
        // bar itself.
        setEmotions((LinearLayout) findViewById(R.id.post_emotions), (LinearLayout) ((BottomBar) findViewById(R.id.post_bottom_bar)).getChildAt(0));
        setFavoriteButton((Button) findViewById(R.id.post_favorite));
        // Only the click listeners are set here; showItem decides whether the owner buttons are
        // visible.
        setOwnerButtons(findViewById(R.id.post_modify), findViewById(R.id.post_delete));

        // 이전 글의 표정으로 수정하지 않도록 비워 두고 읽어 온다
        app.postEmotions = new ArrayList<Map<String, Object>>();
        // showItem runs at once from the map the caller set, while emotions and comments arrive
        // later from their background loads.
        showItem();
        reloadEmotions();
        reloadComments();

        // Analytics
        AnalyticsUtil.setCurrentScreenActivityPost(app, this);
    }

    @Override
    protected void showItem() {
        ((TextView) findViewById(R.id.post_title)).setText((String) app.sympathy.get("title"));
        ((TextView) findViewById(R.id.post_member_nickname)).setText((String) app.sympathy.get("member_nickname"));
        ((TextView) findViewById(R.id.post_created_at)).setText(TypeUtil.toDateTime((String) app.sympathy.get("created_at")));
        ((TextView) findViewById(R.id.post_content)).setText((String) app.sympathy.get("content"));

        // A null or empty picture list gives a pager with no pages, which showPictures hides.
        showPictures(viewpager, (List<Map<String, Object>>) app.sympathy.get("pictures"));

        // 링크 미리보기 (글쓰기의 item_post_link 모양, 닫기 없이)
        llLinks.removeAllViews();
        // A post without a links entry shows no previews, and the container was already emptied
        // above, so none remain after a reload.
        List<Map<String, Object>> links = (List<Map<String, Object>>) app.sympathy.get("links");
        if (links != null) {
            for (final Map<String, Object> link : links) {
                View v = getLayoutInflater().inflate(R.layout.item_post_link, llLinks, false);
                // The shared link row has a close button for the write screen; it is hidden here
                // because a shown post's links are fixed.
                v.findViewById(R.id.img_close).setVisibility(View.GONE);
                imageLoader.displayImage((String) link.get("image"), (ImageView) v.findViewById(R.id.img_thumbnail));
                ((TextView) v.findViewById(R.id.txv_title)).setText((String) link.get("title"));
                ((TextView) v.findViewById(R.id.txv_content)).setText((String) link.get("description"));
                ((TextView) v.findViewById(R.id.txv_site)).setText((String) link.get("site"));
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each row's listener captures its own link, so a tap opens that link's
                        // addr in whatever app handles the URI.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) link.get("addr"))));
                    }
                });
                llLinks.addView(v);
            }
        }

        // 작성자만 수정/삭제
        boolean mine = app.member != null && TypeUtil.toInt(app.sympathy.get("member_id")) == TypeUtil.toInt(app.member.get("id"));
        // Without a signed-in member the buttons are hidden; otherwise the post's member_id must
        // equal the member's id after both go through toInt.
        findViewById(R.id.post_owner_buttons).setVisibility(mine ? View.VISIBLE : View.GONE);
        setFavorite();
    }

    @Override
    protected Fragment pictureFragment(int position, int count) {
        return PostImage.create(position, count);
    }

    @Override
    protected void loadItem() {
        // Called from the base class's background reload after an edit; the new map replaces
        // app.sympathy, and showItem then reads it on the main thread.
        app.sympathy = jParser.getMapObject(app.baseUrl + app.urlPost.replace(":id", itemId));
    }

    @Override
    protected Intent modifyIntent() {
        Intent intent = new Intent(this, PostModifyActivity.class);
        // The edit screen gets the whole post map as the extra "post".
        intent.putExtra("post", (Serializable) app.sympathy);
        return intent;
    }

    @Override
    protected BaseService itemService() {
        return new PostServiceImp(this);
    }

    @Override
    protected void loadEmotions() {
        app.postEmotions = jParser.getListObject(app.baseUrl + app.urlPostEmotions.replace(":post_id", itemId));
    }

    @Override
    protected List<Map<String, Object>> emotions() {
        // sendEmotion looks in this list for the member's own emotion, so that a second pick
        // updates it instead of creating another.
        return app.postEmotions;
    }

    @Override
    protected BaseAdapter emotionsAdapter() {
        return new PostEmotionsAdapt(this, app.postEmotions, imageLoader);
    }

    @Override
    protected void loadComments() {
        app.sympathyReplies = jParser.getListObject(app.baseUrl + app.urlPostComments.replace(":post_id", itemId));
    }

    @Override
    protected BaseAdapter commentsAdapter() {
        return new PostRepliesAdapt(this, app.sympathyReplies, imageLoader);
    }

    @Override
    protected void onDeleted() {
        // 내 글 목록에서도 뺀다 (설정 화면 어댑터가 같은 목록을 쥐고 있다)
        for (int i = app.mySympathies.size() - 1; i >= 0; i--) {
            // Counting down keeps removal correct: removing index 2 of 3 leaves indexes 0 and 1,
            // which are still to be checked.
            if (String.valueOf(TypeUtil.toInt(app.mySympathies.get(i).get("id"))).equals(itemId))
                app.mySympathies.remove(i);
        }
    }
}
