/*
 * Supplies the story-specific parts of BaseArticleActivity. onCreate hands the base the item type,
 * the id and the views, then shows app.story and reloads emotions and comments. The overrides give
 * URL templates with the story id filled in, the adapters, the picture pages, the service and the
 * edit screen. Fetched data lives in the app fields story, storyEmotions and storyComments, over
 * which the adapters are built.
 */
package com.cyvaria.myhouse1.app.story.story;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.net.StoryServiceImp;
import com.cyvaria.myhouse1.app.sympathy.posts.BottomBar;
import com.cyvaria.myhouse1.app.story.storywrite.StoryModifyActivity;
import com.cyvaria.myhouse1.base.activity.BaseArticleActivity;
import com.cyvaria.myhouse1.base.net.BaseService;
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
public class StoryActivity extends BaseArticleActivity {
    private ViewPager viewpager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story);

        setBackActionBar(R.layout.custom_actionbar, "스토리");

        // app.story must be set before this screen starts, since its id is read at once.
        setItem("Story", String.valueOf(TypeUtil.toInt(app.story.get("id"))));
        viewpager = (ViewPager) findViewById(R.id.story_viewpager);
        setComments((LinearLayout) findViewById(R.id.story_comments), (EditText) findViewById(R.id.story_comment_content), findViewById(R.id.story_comment_send));
        // 이모티콘은 바가 펼친 dialog_post_emoticon 안에
        setEmotions((LinearLayout) findViewById(R.id.story_emotions), (LinearLayout) ((BottomBar) findViewById(R.id.story_bottom_bar)).getChildAt(0));
        setFavoriteButton((Button) findViewById(R.id.story_favorite));
        setOwnerButtons(findViewById(R.id.story_modify), findViewById(R.id.story_delete));

        // 이전 글의 표정으로 수정하지 않도록 비워 두고 읽어 온다
        app.storyEmotions = new ArrayList<Map<String, Object>>();
        // showItem draws from the app.story already in memory, so the page shows before emotions
        // and comments are reloaded.
        showItem();
        reloadEmotions();
        reloadComments();

        // Analytics
        AnalyticsUtil.setCurrentScreenActivityStory(app, this);
    }

    @Override
    protected void showItem() {
        ((TextView) findViewById(R.id.story_title)).setText((String) app.story.get("title"));
        ((TextView) findViewById(R.id.story_member_nickname)).setText((String) app.story.get("member_nickname"));
        ((TextView) findViewById(R.id.story_created_at)).setText(TypeUtil.toDateTime((String) app.story.get("created_at")));
        ((TextView) findViewById(R.id.story_content)).setText((String) app.story.get("content"));

        // The cast is unchecked: a List of another element type passes here and fails only where
        // an element is used as a map.
        showPictures(viewpager, (List<Map<String, Object>>) app.story.get("pictures"));

        // 작성자만 수정/삭제
        boolean mine = app.member != null && TypeUtil.toInt(app.story.get("member_id")) == TypeUtil.toInt(app.member.get("id"));
        // With no member signed in, mine is false and the edit and delete buttons are hidden.
        findViewById(R.id.story_owner_buttons).setVisibility(mine ? View.VISIBLE : View.GONE);
        setFavorite();
    }

    @Override
    protected Fragment pictureFragment(int position, int count) {
        return StoryImage.create(position, count);
    }

    @Override
    protected void loadItem() {
        // Replaces app.story with a fresh copy from the server; plain text replacement swaps
        // itemId in for the :id in the template.
        app.story = jParser.getMapObject(app.baseUrl + app.urlStory.replace(":id", itemId));
    }

    @Override
    protected Intent modifyIntent() {
        Intent intent = new Intent(this, StoryModifyActivity.class);
        // The map is passed whole as an extra, so its runtime type must be Serializable or the
        // cast throws.
        intent.putExtra("story", (Serializable) app.story);
        return intent;
    }

    @Override
    protected BaseService itemService() {
        return new StoryServiceImp(this);
    }

    @Override
    protected void loadEmotions() {
        app.storyEmotions = jParser.getListObject(app.baseUrl + app.urlStoryEmotions.replace(":story_id", itemId));
    }

    @Override
    protected List<Map<String, Object>> emotions() {
        // Returns the list object currently in the field; loadEmotions replaces that object, so an
        // old reference does not see new data.
        return app.storyEmotions;
    }

    @Override
    protected BaseAdapter emotionsAdapter() {
        // Each adapter is built over the list object in the field at call time, so a new one is
        // needed after each load.
        return new StoryEmotionsAdapt(this, app.storyEmotions, imageLoader);
    }

    @Override
    protected void loadComments() {
        app.storyComments = jParser.getListObject(app.baseUrl + app.urlStoryComments.replace(":story_id", itemId));
    }

    @Override
    protected BaseAdapter commentsAdapter() {
        return new StoryCommentsAdapt(this, app.storyComments, imageLoader);
    }
}
