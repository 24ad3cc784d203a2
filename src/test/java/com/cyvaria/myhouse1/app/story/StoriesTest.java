/*
 * Exercises the stories tab from app start. openStories starts the main screen, clicks the second
 * tab and runs the main looper's queued work, and it sets the main and app fields that the other
 * helpers use, so it must run first. Member actions start signed out: the app opens the sign-in
 * screen, kakaoSignIn completes it and waits for app.member, and the test then repeats the action.
 * Tests change server data by editing server.tables rows. Clearing server.sessions makes the
 * server refuse a signed-in member's request, which the failure tests rely on.
 */
package com.cyvaria.myhouse1.app.story;

import static com.cyvaria.myhouse1.AppHarness.PHONE;
import static com.cyvaria.myhouse1.AppHarness.follow;
import static com.cyvaria.myhouse1.AppHarness.nextStarted;
import static com.cyvaria.myhouse1.AppHarness.startMain;
import static com.cyvaria.myhouse1.AppHarness.waitUntil;
import static com.cyvaria.myhouse1.AppHarness.shown;
import static com.cyvaria.myhouse1.AppHarness.row;
import static com.cyvaria.myhouse1.AppHarness.sameColour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvaria.myhouse1.AppHarness;
import com.cyvaria.myhouse1.AppTest;
import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.auth.KakaoSignupActivity;
import com.cyvaria.myhouse1.app.auth.SignInActivity;
import com.cyvaria.myhouse1.app.main.MainActivity;
import com.cyvaria.myhouse1.app.story.stories.Stories;
import com.cyvaria.myhouse1.app.story.story.StoryActivity;
import com.cyvaria.myhouse1.app.story.storywrite.StoryModifyActivity;
import com.cyvaria.myhouse1.app.sympathy.notice.NoticeActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/** The stories tab, a story, its edit screen and a notice, from the app's start against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class StoriesTest extends AppTest {
    /**
     * Set by openStories; every test that reads it calls openStories first.
     */
    MainActivity main;
    MyHouseApp app;

    // ------------------------------------------------------------ helpers

    /** Starts the app and opens the second tab. */
    private ListView openStories() {
        main = startMain();
        app = (MyHouseApp) main.getApplication();
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).performClick();
        // Runs the work the tab click queued on the main looper, so the stories list exists before
        // it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) main.findViewById(R.id.stories_lsv);
    }

    /** Signs in on the Kakao screen the app has just opened. */
    private void kakaoSignIn() {
        follow(SignInActivity.class).findViewById(R.id.btn_kakao).performClick();
        KakaoSignupActivity k = follow(KakaoSignupActivity.class);
        // Both conditions are needed: the signup screen finishing alone does not yet mean
        // app.member is set.
        waitUntil(() -> k.isFinishing() && app.member != null);
    }

    /**
     * Returns the server's live list, so adding to it changes what the server serves next.
     */
    private List<Map<String, Object>> rows(String t) {
        return server.tables.get(t);
    }

    private StoryActivity openStory(ListView list, int position) {
        // Clicking the item starts the story screen; follow builds it from that intent.
        shadowOf(list).performItemClick(position);
        return follow(StoryActivity.class);
    }

    // ------------------------------------------------------------ job 16

    @Test
    public void storyListSearchesAndOpensAStoryCountingTheView() {
        ListView list = openStories();
        // The default data has two stories.
        assertEquals(2, list.getAdapter().getCount());
        // A row's shown text lists the title, the author's name and the view count on separate
        // lines.
        assertTrue(shown(list).contains("작은 방 수납 이야기\n공간의힘\n조회수 9"));

        EditText search = main.findViewById(R.id.stories_edt_search);
        search.setText("신혼집");
        main.findViewById(R.id.stories_btn_search).performClick();
        // The search runs against the server, so the list is waited for until only the matching
        // story remains.
        waitUntil(() -> list.getAdapter().getCount() == 1 && shown(list).contains("신혼집 집들이"));

        shadowOf(list).performItemClick(0);
        StoryActivity story = follow(StoryActivity.class);
        assertEquals("신혼집 집들이", ((TextView) story.findViewById(R.id.story_title)).getText().toString());
        // Opening the story counts a view on the server, so that story's row (here the first
        // stories row) reaches a count of 21.
        waitUntil(() -> Long.valueOf(21).equals(rows("stories").get(0).get("cnt")));
        // Opening a story also logs a view_story event under the FA tag.
        assertTrue(ShadowLog.getLogsForTag("FA").stream().anyMatch(l -> l.msg.contains("view_story")));
    }

    @Test
    public void storyListPagesUntilTheServerHasNoMoreAndAnEmptySearchKeepsTheList() {
        // Thirteen more stories make 15 on the server, while the first page holds 10.
        for (int i = 3; i <= 15; i++)
            rows("stories").add(row("id", (long) i, "title", "이야기 " + i, "content", "", "member_id", 2L, "cnt", 0L,
                    "created_at", "2026-02-01T12:00:00.000+09:00"));
        ListView list = openStories();
        assertEquals(10, list.getAdapter().getCount());

        // Selecting the last loaded row, index 9, asks for the next page, which brings the other
        // 5.
        list.setSelection(9);
        waitUntil(() -> list.getAdapter().getCount() == 15);

        for (int i = 16; i <= 21; i++) // a third page now exists, but the list has seen the end
            rows("stories").add(row("id", (long) i, "title", "늦게 온 이야기", "content", "", "member_id", 2L, "cnt", 0L));
        // Selecting the last row again must not fetch the six stories added afterwards. A full
        // second of real time passes first, so a late page request would have had time to land.
        list.setSelection(14);
        long end = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertEquals(15, list.getAdapter().getCount());
        assertTrue(shown(list).contains("신혼집 집들이"));

        EditText search = main.findViewById(R.id.stories_edt_search);
        search.setText("없는말");
        // An empty search result shows a toast and leaves the 15 loaded rows in place.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> "검색 결과가 없습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(15, list.getAdapter().getCount());

        StoryActivity story = openStory(list, 0); // the story screen returns 11: the list is page 1 again
        // On result 11 the list reloads from page 1, and the server now has 21 stories. Each poll
        // scrolls to the last row so that paging goes on, and two full pages of 10 give the 20
        // rows the wait ends on.
        shadowOf(main).receiveResult(story.getIntent(), 11, null);
        waitUntil(() -> {
            list.setSelection(list.getAdapter().getCount() - 1);
            return list.getAdapter().getCount() == 20;
        });
    }

    @Test
    public void aStoryRowRecycledForAStoryWithoutPicturesKeepsItsPlaceholder() {
        // Story 3 has no pictures. It takes position 0 in the list, ahead of story 2 at position
        // 1.
        rows("stories").add(row("id", 3L, "title", "사진 없는 이야기", "content", "", "member_id", 2L, "cnt", 0L,
                "created_at", "2026-02-01T12:00:00.000+09:00"));
        ListView list = openStories();
        ImageLoader.getInstance().clearMemoryCache(); // story 2's picture has left memory, so it loads again
        View row = list.getAdapter().getView(1, null, list); // story 2's picture starts loading
        // The same row view is reused for story 3 while story 2's picture is still loading.
        list.getAdapter().getView(0, row, list);
        // Lets the pending load finish before the background is checked.
        AppHarness.settle();
        // The background must still hold its drawable from the app's resources, not story 2's late
        // picture.
        assertFalse(loaded(row.findViewById(R.id.item_story_bg)));
    }

    @Test
    public void aSearchWordWithAnAmpersandIsSearchedWhole() {
        // The title contains an ampersand, as does the search word below.
        rows("stories").add(row("id", 3L, "title", "수납&정리 노하우", "content", "", "member_id", 2L, "cnt", 0L,
                "created_at", "2026-02-01T12:00:00.000+09:00"));
        ListView list = openStories();
        ((EditText) main.findViewById(R.id.stories_edt_search)).setText("수납&정리");
        main.findViewById(R.id.stories_btn_search).performClick();
        // The wait ends once the search result replaces the three-row list. Exactly one row means
        // the whole word, ampersand and all, was searched as one.
        waitUntil(() -> list.getAdapter().getCount() != 3);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aStoryScreenReturningOkShowsANewStoryAlsoInAnEmptyList() {
        // The stories table is emptied before launch, so the list starts with no rows.
        rows("stories").clear();
        ListView list = openStories();
        rows("stories").add(row("id", 3L, "title", "첫 이야기", "content", "", "member_id", 2L, "cnt", 0L));
        // Calls the list's result handler directly with OK, as the story screen's return would.
        // The list must fetch again even though it had no rows.
        Stories.getInstance().onActivityResult(Stories.STORY_ACTIVITY, Activity.RESULT_OK, null);
        waitUntil(() -> shown(list).contains("첫 이야기"));
    }

    // ------------------------------------------------------------ job 17

    @Test
    public void storyShowsPicturesEmotionsCommentsAndAMemberCommentsReactsKeepsAndDeletes() {
        // Position 1 is story 2, which has two pictures and one comment in the default data.
        StoryActivity story = openStory(openStories(), 1);
        ViewGroup comments = story.findViewById(R.id.story_comments);
        assertEquals(2, ((ViewPager) story.findViewById(R.id.story_viewpager)).getAdapter().getCount());
        waitUntil(() -> shown(comments).contains("김집주인\n") && shown(comments).contains("저도 따라 해 볼게요."));

        EditText edt = story.findViewById(R.id.story_comment_content);
        edt.setText("멋진 집이네요");
        // Sending while signed out opens the sign-in screen instead of posting, so the send is
        // tapped again after signing in.
        story.findViewById(R.id.story_comment_send).performClick();
        kakaoSignIn();

        story.findViewById(R.id.story_comment_send).performClick();
        waitUntil(() -> shown(comments).contains("멋진 집이네요"));
        // The comments table's newest row is the one just posted.
        Map<String, Object> mine = rows("comments").get(rows("comments").size() - 1);
        assertEquals("멋진 집이네요", mine.get("content"));
        assertEquals(((Number) app.member.get("id")).longValue(), mine.get("member_id"));

        ((ViewGroup) ((ViewGroup) story.findViewById(R.id.story_bottom_bar)).getChildAt(0)).getChildAt(1).performClick();
        // The click just above picks the second item in the bottom bar's first group. It adds one
        // emotion view, and the server's newest emotions row records emoticon 2 on a Story.
        ViewGroup emotions = story.findViewById(R.id.story_emotions);
        waitUntil(() -> emotions.getChildCount() == 1);
        Map<String, Object> emotion = rows("emotions").get(rows("emotions").size() - 1);
        assertEquals("Story", emotion.get("emotable_type"));
        assertEquals(2L, emotion.get("emoticon_id"));

        TextView favorite = story.findViewById(R.id.story_favorite);
        favorite.performClick();
        // Once the favourite is saved, the label changes to its remove wording.
        waitUntil(() -> "즐겨찾기 해제".equals(favorite.getText().toString()));
        assertEquals("Story", rows("favorites").get(0).get("favorable_type"));

        // The second comment is the member's own. Item 0 of its long-press menu deletes it on the
        // server and removes its view.
        comments.getChildAt(1).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(0);
        waitUntil(() -> comments.getChildCount() == 1);
        assertFalse(rows("comments").contains(mine));
    }

    @Test
    public void aCommentDeleteRefusedByTheServerLeavesTheComment() {
        StoryActivity story = openStory(openStories(), 1);
        ViewGroup comments = story.findViewById(R.id.story_comments);
        // The story's one existing comment is loaded before anything is sent.
        waitUntil(() -> comments.getChildCount() == 1);
        // The comment field is still empty here, but the tap still leads to the sign-in screen.
        story.findViewById(R.id.story_comment_send).performClick();
        kakaoSignIn();
        ((EditText) story.findViewById(R.id.story_comment_content)).setText("지울 수 없는 댓글");
        story.findViewById(R.id.story_comment_send).performClick();
        waitUntil(() -> comments.getChildCount() == 2);
        Map<String, Object> mine = rows("comments").get(rows("comments").size() - 1);

        server.sessions.clear(); // the server has ended the member's session
        comments.getChildAt(1).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // A refused delete writes a log under this tag; the wait ends there, and both the server
        // row and the comment view must remain.
        waitUntil(() -> ShadowLog.getLogsForTag("MypageAdapt").size() > 0);
        assertTrue(rows("comments").contains(mine));
        assertTrue(shown(comments).contains("지울 수 없는 댓글"));
    }

    @Test
    public void aCommenterPhotoAtAnAbsoluteAddressIsShownUnderAStoryAndANotice() {
        // The second members row, the default commenter, gets a photo at a full address instead of
        // a server path.
        rows("members").get(1).put("profile_photo", "http://localhost/img/member1.png");
        StoryActivity story = openStory(openStories(), 1);
        ViewGroup comments = story.findViewById(R.id.story_comments);
        // The commenter's picture must load from that address under the story's comment.
        waitUntil(() -> comments.getChildCount() == 1 && loaded(comments.getChildAt(0).findViewById(R.id.img_story_comment_item_member_pic)));

        ViewGroup notices = main.findViewById(R.id.llt_stories_popup_notice_container);
        // The second row of the notice banner on the stories tab opens that notice.
        notices.getChildAt(1).findViewById(R.id.posts_txv_popup_notice_title).performClick();
        NoticeActivity notice = follow(NoticeActivity.class);
        ViewGroup replies = notice.findViewById(R.id.notice_comments);
        waitUntil(() -> replies.getChildCount() == 1 && loaded(replies.getChildAt(0).findViewById(R.id.img_sympathy_reply_item_member_pic)));
    }

    /** Whether an image view shows a picture that was loaded, not one of the app's drawables. */
    public static boolean loaded(View v) {
        // Robolectric records -1 as the resource id for a drawable not created from the app's
        // resources, so only a loaded picture passes.
        Drawable d = ((ImageView) v).getDrawable();
        return d != null && shadowOf(d).getCreatedFromResId() == -1;
    }

    // ------------------------------------------------------------ job 18

    ListView list;
    /**
     * Set by modifyOwnStory, so later steps can hand results back to the story screen.
     */
    StoryActivity story;

    /** The Kakao account's member signs in, opens story 3, which is theirs and has one picture, and taps modify. */
    private StoryModifyActivity modifyOwnStory() {
        // Member 3 has the Kakao account's phone and auth id, so the Kakao sign-in lands on this
        // member.
        rows("members").add(row("id", 3L, "email", PHONE + "@mail.com", "password", PHONE, "phone", PHONE,
                "nickname", "카카오사용자", "auth_from", "2", "auth_id", "1000001", "push_token", "token"));
        // Story 3 belongs to member 3 and takes position 0 in the list. Its one picture is row 5,
        // which the tests remove or keep.
        rows("stories").add(row("id", 3L, "title", "베란다 정원", "content", "화분을 들였습니다.", "member_id", 3L, "cnt", 0L,
                "created_at", "2026-02-02T12:00:00.000+09:00"));
        rows("pictures").add(row("id", 5L, "imageable_type", "Story", "imageable_id", 3L, "url", "img/story3-1.png"));
        list = openStories();
        // The tap, made while signed out, opens the sign-in screen that kakaoSignIn completes.
        main.findViewById(R.id.fab).performClick();
        kakaoSignIn();
        story = openStory(list, 0);
        // The owner buttons are shown only because the signed-in member wrote this story.
        assertEquals(View.VISIBLE, story.findViewById(R.id.story_owner_buttons).getVisibility());
        story.findViewById(R.id.story_modify).performClick();
        return follow(StoryModifyActivity.class);
    }

    /** Attaches the picture at this address through the link icon's dialog. */
    private static void link(StoryModifyActivity modify, String addr) {
        // The link icon opens a dialog. Its URL field takes the address, and the positive button
        // attaches it to the form.
        modify.findViewById(R.id.story_write_link).performClick();
        AlertDialog web = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) web.findViewById(R.id.story_write_url)).setText(addr);
        web.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Writes a blank 64 by 48 PNG, creating missing folders first.
     */
    private static void png(File f) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void theAuthorEditsTitleContentAndPicturesAndTheStoryAndListShowThem() throws Exception {
        // A picture in the DCIM folder, which the album picker lists.
        png(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "balcony.png"));
        StoryModifyActivity modify = modifyOwnStory();
        assertEquals("베란다 정원", ((EditText) modify.findViewById(R.id.story_write_title)).getText().toString());
        ((EditText) modify.findViewById(R.id.story_write_title)).setText("베란다 정원 완성");
        ((EditText) modify.findViewById(R.id.story_write_content)).setText("벤치도 놓았습니다.");
        // The picture container starts with one child, story 3's existing picture; the line below
        // clicks that child's remove control.
        ViewGroup photos = modify.findViewById(R.id.story_write_attach_photos);
        ((ViewGroup) photos.getChildAt(0)).getChildAt(1).performClick();

        modify.findViewById(R.id.story_write_album).performClick();
        MultiImageSelectorActivity picker = follow(MultiImageSelectorActivity.class);
        // find walks the picker's views and returns the first ListView, the image list.
        ListView images = find(picker.getWindow().getDecorView(), ListView.class);
        shadowOf(images).performItemClick(0);
        // The first Button in the picker's views confirms the choice. Its result is handed back to
        // the editor, as the activity runner does not do this.
        find(picker.getWindow().getDecorView(), Button.class).performClick();
        shadowOf(modify).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        link(modify, "http://localhost/img/bench.png");
        // The old picture was removed, and the album picture and the link picture were added,
        // which leaves two.
        waitUntil(() -> photos.getChildCount() == 2);

        modify.getSupportActionBar().getCustomView().findViewById(R.id.cab_ib_right).performClick();
        // The save is finished only once the screen closes and the removed picture row 5 is gone
        // from the server.
        waitUntil(() -> modify.isFinishing() && server.tables.get("pictures").stream().noneMatch(p -> p.get("id").equals(5L)));
        Map<String, Object> s3 = rows("stories").get(rows("stories").size() - 1);
        assertEquals("베란다 정원 완성", s3.get("title"));
        assertEquals("벤치도 놓았습니다.", s3.get("content"));
        assertEquals(2, rows("pictures").stream().filter(p -> "Story".equals(p.get("imageable_type")) && p.get("imageable_id").equals(3L)).count());
        // The newest pictures row is the linked picture, uploaded as a copy with the same colours
        // as the original address.
        assertTrue(sameColour("http://localhost/" + rows("pictures").get(rows("pictures").size() - 1).get("url"), "http://localhost/img/bench.png"));

        // Handing the editor's result to the story screen makes it reload the story with its new
        // title and two pictures.
        shadowOf(story).receiveResult(modify.getIntent(), shadowOf(modify).getResultCode(), null);
        waitUntil(() -> "베란다 정원 완성".equals(((TextView) story.findViewById(R.id.story_title)).getText().toString()));
        assertEquals(2, ((ViewPager) story.findViewById(R.id.story_viewpager)).getAdapter().getCount());

        // The left action bar button closes the story. Its result, passed to the main screen,
        // makes the list show the new title.
        story.getSupportActionBar().getCustomView().findViewById(R.id.cab_ib_left).performClick();
        shadowOf(main).receiveResult(story.getIntent(), shadowOf(story).getResultCode(), null);
        waitUntil(() -> shown(list).contains("베란다 정원 완성"));
    }

    @Test
    public void theCameraPhotoIsAttachedAndALinkThatCannotBeReadIsPassedOver() throws Exception {
        StoryModifyActivity modify = modifyOwnStory();
        ViewGroup photos = modify.findViewById(R.id.story_write_attach_photos);
        modify.findViewById(R.id.story_write_camera).performClick();
        Intent camera = nextStarted();
        // The camera intent carries the Uri the camera writes its photo to.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", out.getScheme()); // a file Uri may not leave the app
        png(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + out.getLastPathSegment())); // the camera's photo
        shadowOf(modify).receiveResult(camera, Activity.RESULT_OK, null);
        // After the camera result is received, the form holds the existing picture and the camera
        // photo.
        assertEquals(2, photos.getChildCount());

        link(modify, "file:///sdcard/없는사진.png");
        // The unreadable link still takes a place in the form.
        waitUntil(() -> photos.getChildCount() == 3);

        modify.getSupportActionBar().getCustomView().findViewById(R.id.cab_ib_right).performClick();
        waitUntil(modify::isFinishing);
        // Only the existing picture and the camera photo reach the server; the unreadable link
        // adds no row.
        assertEquals(2, rows("pictures").stream().filter(p -> p.get("imageable_id").equals(3L)).count());
    }

    @Test
    public void anEditTheServerRefusesClosesTheProgressAndKeepsTheForm() {
        StoryModifyActivity modify = modifyOwnStory();
        ViewGroup photos = modify.findViewById(R.id.story_write_attach_photos);
        ((ViewGroup) photos.getChildAt(0)).getChildAt(1).performClick();
        server.sessions.clear(); // the server has ended the member's session
        modify.getSupportActionBar().getCustomView().findViewById(R.id.cab_ib_right).performClick();
        // A refused save writes a log under this tag.
        waitUntil(() -> ShadowLog.getLogsForTag("probyoo").size() > 0);
        // After the refused save, the progress dialog is no longer showing and the edit screen
        // stays open. The server still has the old title and picture row 5.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(modify.isFinishing());
        assertEquals("베란다 정원", rows("stories").get(rows("stories").size() - 1).get("title"));
        assertTrue(rows("pictures").stream().anyMatch(p -> p.get("id").equals(5L)));
    }

    // ------------------------------------------------------------ job 23

    @Test
    public void noticeFromTheBannerShowsItsCommentsAndAMemberCommentsAndDeletes() {
        openStories();
        ViewGroup rows = main.findViewById(R.id.llt_stories_popup_notice_container);
        // The banner's second row opens the notice whose title and single comment are checked
        // below.
        rows.getChildAt(1).findViewById(R.id.posts_txv_popup_notice_title).performClick();
        NoticeActivity notice = follow(NoticeActivity.class);
        assertEquals("공간의힘 앱을 새로 열었습니다", ((TextView) notice.findViewById(R.id.notice_title)).getText().toString());
        ViewGroup comments = notice.findViewById(R.id.notice_comments);
        waitUntil(() -> shown(comments).contains("기대됩니다."));

        ((EditText) notice.findViewById(R.id.notice_comment_content)).setText("축하드려요");
        notice.findViewById(R.id.notice_comment_send).performClick();
        kakaoSignIn();
        notice.findViewById(R.id.notice_comment_send).performClick();
        waitUntil(() -> shown(comments).contains("축하드려요"));
        Map<String, Object> mine = rows("comments").get(rows("comments").size() - 1);
        // A comment sent from the notice screen is stored against a Notice.
        assertEquals("Notice", mine.get("commentable_type"));

        // Item 0 of the menu on the member's own comment deletes it, as on the story screen.
        comments.getChildAt(1).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        waitUntil(() -> comments.getChildCount() == 1);
        assertFalse(rows("comments").contains(mine));
    }

    /**
     * Depth-first search: the view itself is checked first, then each child in order, and the
     * first match is returned. It returns null when nothing in the tree matches.
     */
    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        return null;
    }
}
