/*
 * Drives the app's posts tab, a single post, and the write and edit screens through Robolectric,
 * from the main screen against the stub server whose tables the tests both seed and inspect. Each
 * test seeds rows through rows(...), then calls openPosts(). That call must come first, because it
 * sets main and app and makes the Posts view that posts() and write() use. Helpers chain the
 * screens by hand: nextStarted() takes the next started intent, follow(...) builds the screen it
 * names, and receiveResult hands results between screens built separately. Assertions read both
 * what the screens show and the rows the app left on the server.
 */
package com.cyvaria.myhouse1.app.sympathy;

import static com.cyvaria.myhouse1.AppHarness.PHONE;
import static com.cyvaria.myhouse1.AppHarness.follow;
import static com.cyvaria.myhouse1.AppHarness.nextStarted;
import static com.cyvaria.myhouse1.AppHarness.startMain;
import static com.cyvaria.myhouse1.AppHarness.waitUntil;
import static com.cyvaria.myhouse1.AppHarness.text;
import static com.cyvaria.myhouse1.AppHarness.row;
import static com.cyvaria.myhouse1.AppHarness.sameColour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.cyvaria.myhouse1.AppHarness;
import com.cyvaria.myhouse1.AppTest;
import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.auth.KakaoSignupActivity;
import com.cyvaria.myhouse1.app.auth.SignInActivity;
import com.cyvaria.myhouse1.app.main.MainActivity;
import com.cyvaria.myhouse1.app.story.StoriesTest;
import com.cyvaria.myhouse1.app.sympathy.notice.NoticeActivity;
import com.cyvaria.myhouse1.app.sympathy.post.PostActivity;
import com.cyvaria.myhouse1.app.sympathy.posts.Posts;
import com.cyvaria.myhouse1.app.sympathy.postwrite.PostModifyActivity;
import com.cyvaria.myhouse1.app.sympathy.postwrite.PostWriteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/** The posts tab, a post, and writing and editing a post, from the app's start against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PostsTest extends AppTest {
    /**
     * Set only by openPosts(); write() reads app.member and back(own, main) hands results to main,
     * so both need openPosts() to have run.
     */
    MainActivity main;
    MyHouseApp app;

    // ------------------------------------------------------------ helpers

    private List<Map<String, Object>> rows(String t) {
        // Tests add to this list before the app starts so the app fetches those rows, and read it
        // after an action to see what the app sent.
        return server.tables.get(t);
    }

    /** A member whom the server knows by this phone (the Kakao sign-in's password is the phone), with a post. */
    private void member() {
        // The password equals PHONE, so the Kakao path in write() signs in as this member instead
        // of creating a new one; the tests then expect the owner buttons on its post.
        rows("members").add(row("id", 3L, "email", "lee@myhouse.example", "password", PHONE, "nickname", "이웃", "phone", PHONE));
        // Post 4 belongs to member 3; the tests that call member() expect it at grid position 0,
        // ahead of the three seeded posts, and as rows("posts").get(3).
        rows("posts").add(row("id", 4L, "title", "우리 집 현관", "content", "신발장을 바꿨어요.", "member_id", 3L, "cnt", 0L,
                "created_at", "2026-02-01T20:00:00.000+09:00"));
        // Two pictures for post 4: the edit test expects two photos on the edit screen, and
        // removing the first one deletes picture id 5 on the server.
        rows("pictures").add(row("id", 5L, "imageable_type", "Post", "imageable_id", 4L, "url", "img/p4-1.png"));
        rows("pictures").add(row("id", 6L, "imageable_type", "Post", "imageable_id", 4L, "url", "img/p4-2.png"));
    }

    /** A picture as the phone's owner has it in the gallery. */
    private static void photo(String dir, String name) throws Exception {
        File d = Environment.getExternalStoragePublicDirectory(dir);
        // The result of mkdirs is ignored because the directory may already exist when a test
        // calls photo twice for the same folder.
        d.mkdirs();
        // The bytes come from the stub server's img path, so sameColour can later compare an
        // uploaded copy with the served picture.
        try (InputStream in = new URL("http://localhost/img/" + name).openStream()) {
            Files.write(new File(d, name).toPath(), in.readAllBytes());
        }
    }

    /** The grid's rows as they show. */
    private static String rowsShown(GridView grid) {
        StringBuilder sb = new StringBuilder();
        // Each position gets a fresh view (convertView null), so rows outside the laid-out area
        // are included; each row adds title, nickname and view count, each followed by a newline.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) sb.append(AppHarness.shown(grid.getAdapter().getView(i, null, grid)));
        return sb.toString();
    }

    private View posts() {
        // The lookup works only after openPosts() has opened the tab.
        return Posts.getInstance().getView();
    }

    /** Starts the app and opens the third tab. */
    private GridView openPosts() {
        main = startMain();
        app = (MyHouseApp) main.getApplication();
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(2).performClick();
        // Runs pending main-thread work, such as the tab switch, before the grid is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return posts().findViewById(R.id.posts_lsv);
    }

    /** The write button: the Kakao sign-in for a member not signed in, then the write screen. */
    private PostWriteActivity write() {
        // The write button goes to the sign-in screen first, and its type extra tells that screen
        // where to go next.
        posts().findViewById(R.id.fab).performClick();
        Intent in = nextStarted();
        assertEquals("PostWrite", in.getStringExtra("type"));
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, in).setup().get();
        // With no member signed in, the Kakao button signs in (creating a member unless member()
        // seeded one with this phone); otherwise the sign-in screen goes straight on to the write
        // screen.
        if (app.member == null) {
            signIn.findViewById(R.id.btn_kakao).performClick();
            follow(KakaoSignupActivity.class);
        }
        return follow(PostWriteActivity.class);
    }

    /** Taps a post in the grid and waits for its comments. */
    private PostActivity open(GridView grid, int position) {
        shadowOf(grid).performItemClick(position);
        PostActivity post = follow(PostActivity.class);
        // Waits until the replies are loaded and there is one comment view per reply, so callers
        // can count comments at once; a post with no replies passes as soon as the list is
        // non-null.
        waitUntil(() -> app.sympathyReplies != null && ((ViewGroup) post.findViewById(R.id.post_comments)).getChildCount() == app.sympathyReplies.size());
        return post;
    }

    /** Picks the first n pictures in the image picker that the album button opens. */
    private void album(Activity screen, int n) {
        screen.findViewById(R.id.sympathy_write_album).performClick();
        Intent pick = nextStarted();
        MultiImageSelectorActivity sel = Robolectric.buildActivity(MultiImageSelectorActivity.class, pick).setup().get();
        // The picker's positions are indexes into its layout: child 1 of the root is the image
        // list, and child 1 of child 0 is the confirm button.
        ViewGroup root = (ViewGroup) ((ViewGroup) sel.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(1);
        // Picks positions 0 to n-1 in that order; with photo(...) this chooses files the test
        // wrote.
        for (int i = 0; i < n; i++) shadowOf(list).performItemClick(i);
        ((ViewGroup) root.getChildAt(0)).getChildAt(1).performClick();
        // The screen and the picker were built separately, so the picker's result and code are
        // delivered by hand to the screen's result handler with the intent it started.
        shadowOf(screen).receiveResult(pick, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
    }

    /** Attaches the picture at this address through the link icon's dialog. */
    private static void web(Activity screen, String addr) {
        screen.findViewById(R.id.sympathy_write_link).performClick();
        // The latest dialog is the one the link icon just opened; its positive button attaches the
        // typed address.
        AlertDialog web = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) web.findViewById(R.id.sympathy_write_url)).setText(addr);
        web.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Finishes a screen that was started for a result and hands its result back. */
    private static void back(Activity from, Activity to) {
        // finish() marks the screen as finishing; then its result code and intent are delivered to
        // the screen that started it, as in the system's own handling.
        from.finish();
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    // ------------------------------------------------------------ job 19

    @Test
    public void gridSearchesOpensNoticesAndPostsAndTheWriteButtonSignsIn() {
        GridView grid = openPosts();
        // Three seeded posts; the prefix checks the order of the first two rows.
        assertEquals(3, grid.getAdapter().getCount());
        assertTrue(rowsShown(grid).startsWith("타일 고르는 중입니다\n김집주인\n조회수 1\n수납 아이디어 모음\n공간의힘\n조회수 4\n"));

        EditText search = posts().findViewById(R.id.posts_edt_search);
        search.setText("조명");
        posts().findViewById(R.id.posts_btn_search).performClick();
        // The button search reloads the grid from the server; only one post matches the term.
        waitUntil(() -> grid.getAdapter().getCount() == 1);
        assertEquals("거실 조명을 바꿨어요\n김집주인\n조회수 7\n", rowsShown(grid));
        search.setText("없는말");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A search with no match only shows a toast and leaves the previous result in the grid, as
        // the next assertion checks.
        waitUntil(() -> "검색 결과가 없습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, grid.getAdapter().getCount());

        ((ViewGroup) posts().findViewById(R.id.llt_popup_notice_container)).getChildAt(1).performClick();
        // The second child of the notice container opens that notice's own screen.
        assertEquals("공간의힘 앱을 새로 열었습니다", text(follow(NoticeActivity.class), R.id.notice_title));

        PostActivity post = open(grid, 0);
        assertEquals("거실 조명을 바꿨어요", text(post, R.id.post_title));
        // Opening the post raises its server view count from 7 to 8; get(0) is that seeded post.
        waitUntil(() -> Long.valueOf(8).equals(rows("posts").get(0).get("cnt")));
        // The view also leaves a log under the tag FA naming view_post.
        assertTrue(ShadowLog.getLogsForTag("FA").stream().anyMatch(l -> l.msg.contains("view_post")));
        // The grid shows the new count without another search.
        assertTrue(rowsShown(grid).contains("조회수 8"));

        PostWriteActivity w = write();
        // With no seeded member for this phone, the Kakao sign-in creates one with this nickname.
        assertEquals("카카오사용자", app.member.get("nickname"));
        assertEquals("글쓰기", text(w, R.id.cab_tv_title));
    }

    @Test
    public void gridPagesUntilTheServerHasNoMore() {
        // Adds posts 4 to 25, 25 in all with the three seeded ones, so pages of 10 give 10, 20 and
        // a short page of 5.
        for (long i = 4; i <= 25; i++)
            rows("posts").add(row("id", i, "title", "글 " + i, "content", "", "member_id", 2L, "cnt", 0L));
        GridView grid = openPosts();
        assertEquals(10, grid.getAdapter().getCount());
        // Selecting the last loaded position asks for the next page.
        grid.setSelection(9);
        waitUntil(() -> grid.getAdapter().getCount() == 20);
        grid.setSelection(19);
        waitUntil(() -> grid.getAdapter().getCount() == 25);
        // Kept so the next step can show that reaching the end opens no new dialog.
        AlertDialog last = (AlertDialog) ShadowDialog.getLatestDialog();
        grid.setSelection(24);
        long end = System.currentTimeMillis() + 1000;
        // A one-second pause run through waitUntil, so pending work can still run while nothing
        // more arrives.
        waitUntil(() -> System.currentTimeMillis() > end);
        // After the short page the app asks for nothing more: no new dialog, and still 25 rows.
        assertEquals(last, ShadowDialog.getLatestDialog());
        assertEquals(25, grid.getAdapter().getCount());
        assertTrue(rowsShown(grid).endsWith("거실 조명을 바꿨어요\n김집주인\n조회수 7\n"));
    }

    // ------------------------------------------------------------ job 20

    @Test
    public void postShowsItsPartsAndAMemberCommentsReactsKeepsDeletesAndTheAuthorDeletesThePost() {
        member();
        GridView grid = openPosts();
        // Signs in as member 3 through write(), then leaves the write screen with its left button.
        write().findViewById(R.id.cab_ib_left).performClick();

        // Position 3 is a seeded post by another member, so the owner buttons stay hidden.
        PostActivity post = open(grid, 3);
        ViewGroup comments = post.findViewById(R.id.post_comments), emotions = post.findViewById(R.id.post_emotions);
        // One picture gives one page in the pager.
        assertEquals(1, ((ViewPager) post.findViewById(R.id.post_viewpager)).getAdapter().getCount());
        assertTrue(AppHarness.shown(comments).contains("공간의힘\n"));
        assertTrue(AppHarness.shown(comments).contains("분위기가 좋네요!"));
        waitUntil(() -> emotions.getChildCount() == 1);
        assertEquals(View.GONE, post.findViewById(R.id.post_owner_buttons).getVisibility());

        ((EditText) post.findViewById(R.id.post_comment_content)).setText("저도 바꿔 볼게요");
        post.findViewById(R.id.post_comment_send).performClick();
        waitUntil(() -> comments.getChildCount() == 2);
        Map<String, Object> mine = rows("comments").get(rows("comments").size() - 1);
        assertEquals(3L, mine.get("member_id"));
        assertTrue(AppHarness.shown(comments).contains("이웃\n"));

        // The second child of the bottom bar's first child is an emoticon; getGlobalVisibleRect
        // checks it is actually on screen before the tap.
        View emoticon = ((ViewGroup) ((ViewGroup) post.findViewById(R.id.post_bottom_bar)).getChildAt(0)).getChildAt(1);
        assertTrue(emoticon.getGlobalVisibleRect(new Rect()));
        emoticon.performClick();
        waitUntil(() -> emotions.getChildCount() == 2);
        // The second emotion row on the server records emoticon id 2 for this tap.
        assertEquals(2L, rows("emotions").get(1).get("emoticon_id"));

        post.findViewById(R.id.post_favorite).performClick();
        waitUntil(() -> "즐겨찾기 해제".equals(text(post, R.id.post_favorite)));
        // The favourite is stored against post id 1, the post at position 3, and the label changes
        // to the undo form.
        assertEquals(1L, rows("favorites").get(0).get("favorable_id"));

        // Child 1 is the new comment; item 0 of its long-press menu deletes it on the server.
        comments.getChildAt(1).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        waitUntil(() -> comments.getChildCount() == 1);
        assertFalse(rows("comments").contains(mine));
        post.finish();

        // Position 0 is post 4, written by the signed-in member.
        PostActivity own = open(grid, 0);
        assertEquals(View.VISIBLE, own.findViewById(R.id.post_owner_buttons).getVisibility());
        own.findViewById(R.id.post_modify).performClick();
        // The edit screen opens filled with the post's title.
        assertEquals("우리 집 현관", text(follow(PostModifyActivity.class), R.id.sympathy_write_title));
        own.findViewById(R.id.post_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(own::isFinishing);
        // Back to the three seeded posts on the server.
        assertEquals(3, rows("posts").size());
        // The finished post screen's result makes the main screen reload the grid without the
        // deleted post.
        back(own, main);
        waitUntil(() -> grid.getAdapter().getCount() == 3);
        assertFalse(rowsShown(grid).contains("우리 집 현관"));
    }

    @Test
    public void aCommenterPhotoAtAnAbsoluteAddressIsShown() {
        // An absolute address, used as it stands instead of being joined to the server root.
        rows("members").get(0).put("profile_photo", "http://localhost/img/member1.png");
        ViewGroup comments = open(openPosts(), 2).findViewById(R.id.post_comments);
        // The first comment on the post at position 2 is by the first member, so its photo must
        // load from that address.
        waitUntil(() -> StoriesTest.loaded(comments.getChildAt(0).findViewById(R.id.img_sympathy_reply_item_member_pic)));
    }

    // ------------------------------------------------------------ job 21

    @Test
    public void writeSendsAPostWithAlbumAndAddressPicturesAndAPostWithAPastedLink() throws Exception {
        // Three gallery pictures in different folders; the album picker takes the first two, and
        // the third is attached by its file address.
        photo(Environment.DIRECTORY_DCIM, "camera1.png");
        photo(Environment.DIRECTORY_PICTURES, "saved2.png");
        photo(Environment.DIRECTORY_DOWNLOADS, "web3.png");
        GridView grid = openPosts();
        PostWriteActivity w = write();
        ((EditText) w.findViewById(R.id.sympathy_write_title)).setText("새 소파");
        ((ClipboardManager) w.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "http://localhost/og.html"));
        ((EditText) w.findViewById(R.id.sympathy_write_content)).setText("사진 네 장 http://localhost/og.html");
        w.findViewById(R.id.img_close).performClick();
        album(w, 2);
        // A file address typed into the link dialog attaches a local picture like a web address
        // would.
        web(w, Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "web3.png")).toString());
        web(w, "http://localhost/img/web4.png");
        // Two album pictures plus two addresses make four attachments.
        waitUntil(() -> ((ViewGroup) w.findViewById(R.id.sympathy_write_attach_photos)).getChildCount() == 4);
        w.findViewById(R.id.cab_ib_right).performClick();
        waitUntil(w::isFinishing);
        // Index 3 is the new post, after the three seeded ones.
        Map<String, Object> p = rows("posts").get(3);
        assertEquals("사진 네 장 http://localhost/og.html", p.get("content"));
        assertEquals(4, rows("pictures").stream().filter(x -> p.get("id").equals(x.get("imageable_id"))).count());
        // The server stores the upload under its own url, so the last picture is compared with the
        // source by colour, not by address.
        assertTrue(sameColour("http://localhost/" + rows("pictures").get(rows("pictures").size() - 1).get("url"), "http://localhost/img/web4.png"));
        // The new post heads the grid with a view count of 0.
        assertTrue(rowsShown(grid).startsWith("새 소파\n카카오사용자\n조회수 0\n"));

        PostWriteActivity l = write();
        ((EditText) l.findViewById(R.id.sympathy_write_title)).setText("수납 참고");
        ((EditText) l.findViewById(R.id.sympathy_write_content)).setText("이 글 보세요 http://localhost/og.html");
        // Typing a link in the content fetches its page preview: title, text and host.
        waitUntil(() -> "공간의힘 매거진".equals(text(l, R.id.txv_title)));
        assertEquals("작은 집을 넓게 쓰는 수납 아이디어", text(l, R.id.txv_content));
        assertEquals("localhost", text(l, R.id.txv_site));
        // While a link preview is shown the picture buttons are hidden.
        assertEquals(View.GONE, l.findViewById(R.id.sympathy_write_attach_buttons).getVisibility());
        l.findViewById(R.id.cab_ib_right).performClick();
        waitUntil(l::isFinishing);
        // Index 1 is the second link row; linkable_id 5 is this post, the fifth in the posts
        // table.
        Map<String, Object> link = rows("links").get(1);
        assertEquals(5L, link.get("linkable_id"));
        assertEquals("http://localhost/img/og.png", link.get("image"));
        assertEquals("http://localhost/og.html", link.get("addr"));
        assertTrue(rowsShown(grid).startsWith("수납 참고\n"));
        assertTrue(AppHarness.shown(open(grid, 0).findViewById(R.id.post_links)).contains("공간의힘 매거진"));
        // Position 1 is now the first post, with its four pictures as four pages.
        assertEquals(4, ((ViewPager) open(grid, 1).findViewById(R.id.post_viewpager)).getAdapter().getCount());
    }

    @Test
    public void writeNeedsAMemberAndATitleAndAPostRefusedByTheServerIsNotShown() throws Exception {
        photo(Environment.DIRECTORY_DCIM, "camera1.png");
        // Built on its own with no member signed in, so saving sends the user to the sign-in
        // screen.
        PostWriteActivity restored = Robolectric.buildActivity(PostWriteActivity.class).setup().get();
        restored.findViewById(R.id.cab_ib_right).performClick();
        assertEquals(SignInActivity.class.getName(), nextStarted().getComponent().getClassName());

        GridView grid = openPosts();
        PostWriteActivity w = write();
        ((EditText) w.findViewById(R.id.sympathy_write_title)).setText("  ");
        ((EditText) w.findViewById(R.id.sympathy_write_content)).setText("제목 없이");
        // A title of only spaces counts as empty: a toast, and the screen stays open.
        w.findViewById(R.id.cab_ib_right).performClick();
        assertEquals("제목을 입력해 주세요.", ShadowToast.getTextOfLatestToast());
        assertFalse(w.isFinishing());

        // With the sessions gone the server refuses the save; the app shows the failure toast and
        // logs onFailure under probyoo.
        server.sessions.clear();
        ((EditText) w.findViewById(R.id.sympathy_write_title)).setText("만료된 로그인");
        w.findViewById(R.id.cab_ib_right).performClick();
        waitUntil(() -> "등록에 실패하였습니다.".equals(ShadowToast.getTextOfLatestToast()) && ShadowLog.getLogsForTag("probyoo").stream().anyMatch(x -> x.msg.startsWith("onFailure")));
        // With a picture attached the save takes another path, which must fail the same way.
        album(w, 1);
        int toasts = ShadowToast.shownToastCount();
        w.findViewById(R.id.cab_ib_right).performClick();
        // Waits for exactly one more toast and for the progress dialog to close before checking
        // the screen.
        waitUntil(() -> ShadowToast.shownToastCount() == toasts + 1 && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("등록에 실패하였습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(w.isFinishing());
        assertEquals(3, rows("posts").size());
        // Neither refused save adds a post on the server or in the grid.
        assertEquals(3, grid.getAdapter().getCount());
    }

    // ------------------------------------------------------------ job 22

    @Test
    public void editShowsThePostAndSendsChangesAddedAndRemovedPictures() throws Exception {
        member();
        photo(Environment.DIRECTORY_DCIM, "camera1.png");
        GridView grid = openPosts();
        // Signs in as member 3, the author of post 4, then closes the write screen.
        write().findViewById(R.id.cab_ib_left).performClick();
        PostActivity post = open(grid, 0);
        post.findViewById(R.id.post_modify).performClick();
        PostModifyActivity edit = follow(PostModifyActivity.class);
        assertEquals("신발장을 바꿨어요.", text(edit, R.id.sympathy_write_content));
        ViewGroup photos = edit.findViewById(R.id.sympathy_write_attach_photos);
        // Post 4's two seeded pictures.
        assertEquals(2, photos.getChildCount());

        ((EditText) edit.findViewById(R.id.sympathy_write_title)).setText("우리 집 현관 (수정)");
        ((ViewGroup) photos.getChildAt(0)).getChildAt(1).performClick();
        album(edit, 1);
        web(edit, "http://localhost/img/edit5.png");
        // Two pictures minus the removed one, plus one from the album and one from an address,
        // make three.
        waitUntil(() -> photos.getChildCount() == 3);
        edit.findViewById(R.id.cab_ib_right).performClick();
        // The save both finishes the screen and deletes picture 5, which was removed on the edit
        // screen.
        waitUntil(() -> edit.isFinishing() && rows("pictures").stream().noneMatch(p -> p.get("id").equals(5L)));
        Map<String, Object> added = rows("pictures").get(rows("pictures").size() - 1);
        // The new picture is attached to post 4 and matches the address picture by colour.
        assertEquals(4L, added.get("imageable_id"));
        assertTrue(sameColour("http://localhost/" + added.get("url"), "http://localhost/img/edit5.png"));
        assertEquals("우리 집 현관 (수정)", rows("posts").get(3).get("title"));

        // The edit screen's result makes the post screen reload its title and pictures.
        back(edit, post);
        waitUntil(() -> "우리 집 현관 (수정)".equals(text(post, R.id.post_title)));
        assertEquals(3, ((ViewPager) post.findViewById(R.id.post_viewpager)).getAdapter().getCount());
        // The post screen's result then makes the grid reload with the new title.
        back(post, main);
        waitUntil(() -> rowsShown(grid).startsWith("우리 집 현관 (수정)\n"));
    }

    // ------------------------------------------------------------ issue 30

    /** The camera button, answered as a camera app does: the picture written to the file that the address handed on names. */
    private static void camera(Activity screen) throws Exception {
        screen.findViewById(R.id.sympathy_write_camera).performClick();
        Intent shot = nextStarted();
        // The output address must be a content address; its last segment names the file written
        // under DCIM/Camera.
        Uri out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", out.getScheme());
        try (InputStream in = new URL("http://localhost/img/shot.png").openStream()) {
            Files.write(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + out.getLastPathSegment()).toPath(), in.readAllBytes());
        }
        // Returns RESULT_OK with no data, because the picture is already at the output address.
        shadowOf(screen).receiveResult(shot, Activity.RESULT_OK, null);
    }

    /** A camera picture, and a gallery picture that is gone before the save. */
    private void cameraAndGone(Activity screen, String name) throws Exception {
        camera(screen);
        photo(Environment.DIRECTORY_DCIM, name);
        album(screen, 1);
        // The gallery file is deleted after it is picked but before the save; the assertion
        // confirms it existed.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name).delete());
    }

    /** The post's pictures on the server. */
    private List<Map<String, Object>> pictures(Object postId) {
        // Only pictures whose type is Post and whose id matches are counted.
        return rows("pictures").stream().filter(x -> "Post".equals(x.get("imageable_type")) && postId.equals(x.get("imageable_id"))).collect(Collectors.toList());
    }

    @Test
    public void searchSendsTheWholeWordAndAPostDeletedAfterTwoPagesStartsPagingAgain() {
        // Posts 4 to 25 belong to member 3, who signs in by phone below; only post 4 has an
        // ampersand in its title.
        rows("members").add(row("id", 3L, "email", "lee@myhouse.example", "password", PHONE, "nickname", "이웃", "phone", PHONE));
        for (long i = 4; i <= 25; i++)
            rows("posts").add(row("id", i, "title", i == 4 ? "타일 & 줄눈" : "글 " + i, "content", "", "member_id", 3L, "cnt", 0L,
                    "created_at", "2026-02-01T20:00:00.000+09:00"));
        GridView grid = openPosts();
        write().findViewById(R.id.cab_ib_left).performClick();
        grid.setSelection(9);
        // Loads the second page, so the grid holds 20 rows.
        waitUntil(() -> grid.getAdapter().getCount() == 20);
        // Position 0 holds post 25, the newest of member 3's posts.
        PostActivity own = open(grid, 0);
        own.findViewById(R.id.post_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(own::isFinishing);
        back(own, main);
        // After the delete the grid starts again from the first page, now headed by post 24.
        waitUntil(() -> rowsShown(grid).startsWith("글 24\n"));
        grid.setSelection(9);
        waitUntil(() -> grid.getAdapter().getCount() > 10);
        // The second page brings the rows to 20, ending at post 5, so paging counts from the
        // reload and not from the old two pages.
        assertEquals(20, grid.getAdapter().getCount());
        assertTrue(rowsShown(grid).endsWith("글 5\n이웃\n조회수 0\n"));

        EditText search = posts().findViewById(R.id.posts_edt_search);
        search.setText("타일 & 줄눈");
        posts().findViewById(R.id.posts_btn_search).performClick();
        // Only post 4 matches, so the query reached the server whole, ampersand included.
        waitUntil(() -> grid.getAdapter().getCount() < 20);
        assertEquals("타일 & 줄눈\n이웃\n조회수 0\n", rowsShown(grid));
    }

    @Test
    public void aRowReboundToAPostWithoutPicturesKeepsItsOwnPicture() {
        for (long i = 4; i <= 13; i++)
            rows("posts").add(row("id", i, "title", "글 " + i, "content", "", "member_id", 2L, "cnt", 0L));
        rows("pictures").add(row("id", 5L, "imageable_type", "Post", "imageable_id", 4L, "url", "img/rebound4.png"));
        GridView grid = openPosts();
        // Builds the row view for position 9 and then reuses it for position 0, as a scrolling
        // grid does.
        View row = grid.getAdapter().getView(9, null, grid);
        grid.getAdapter().getView(0, row, grid);
        ImageView bg = row.findViewById(R.id.item_sympathy_bg);
        Drawable fallback = bg.getDrawable();
        AppHarness.settle();
        // The drawable set when the view was reused must still be there after AppHarness.settle(),
        // so no picture load from the earlier binding replaces it.
        assertSame(fallback, bg.getDrawable());
    }

    @Test
    public void writeTakesAPictureClipAndALinkThatCannotBeReadOrIsSavedBeforeItsPreview() {
        GridView grid = openPosts();
        PostWriteActivity w = write();
        ClipboardManager clip = (ClipboardManager) w.getSystemService(Context.CLIPBOARD_SERVICE);
        EditText content = w.findViewById(R.id.sympathy_write_content);
        // A clip holding a picture address, not text, must not disturb typing in the content.
        clip.setPrimaryClip(ClipData.newRawUri("", Uri.parse("content://media/external/images/media/1")));
        content.setText("사진을 복사했어요");
        List<Runnable> held = new ArrayList<>();
        // Holds every AsyncTask instead of running it, so the preview of the next link stays
        // pending.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // An address on port 1, which the test expects not to be read.
        clip.setPrimaryClip(ClipData.newPlainText("", "http://localhost:1/closed"));
        content.setText("닫힌 주소 http://localhost:1/closed");
        ((EditText) w.findViewById(R.id.sympathy_write_title)).setText("미리보기 전");
        w.findViewById(R.id.cab_ib_right).performClick();
        // The save sends the link before its preview has run, with the address as typed.
        waitUntil(() -> rows("links").size() == 2);
        assertEquals("http://localhost:1/closed", rows("links").get(1).get("addr"));
        waitUntil(() -> {
            while (!held.isEmpty()) held.remove(0).run();
            return w.isFinishing();
        });
        // The late preview still fills in the host with its port.
        assertEquals("localhost:1", text(w, R.id.txv_site));
        assertTrue(rowsShown(grid).startsWith("미리보기 전\n"));
    }

    @Test
    public void cameraPicturesAreAttachedAPictureGoneBeforeTheSaveIsLeftOutAndARefusedEditKeepsItsScreen() throws Exception {
        member();
        GridView grid = openPosts();
        PostWriteActivity w = write();
        ((EditText) w.findViewById(R.id.sympathy_write_title)).setText("카메라로 찍었어요");
        // Adds one camera picture and one gallery picture that is deleted before the save.
        cameraAndGone(w, "camera1.png");
        assertEquals(2, ((ViewGroup) w.findViewById(R.id.sympathy_write_attach_photos)).getChildCount());
        w.findViewById(R.id.cab_ib_right).performClick();
        waitUntil(w::isFinishing);
        List<Map<String, Object>> sent = pictures(rows("posts").get(4).get("id"));
        // The deleted picture is left out, so only the camera picture reaches the server.
        assertEquals(1, sent.size());
        assertTrue(sameColour("http://localhost/" + sent.get(0).get("url"), "http://localhost/img/shot.png"));

        // Position 1 is post 4, below the post just written.
        PostActivity post = open(grid, 1);
        post.findViewById(R.id.post_modify).performClick();
        PostModifyActivity edit = follow(PostModifyActivity.class);
        cameraAndGone(edit, "camera2.png");
        // Post 4's two pictures plus the camera and gallery ones.
        assertEquals(4, ((ViewGroup) edit.findViewById(R.id.sympathy_write_attach_photos)).getChildCount());
        edit.findViewById(R.id.cab_ib_right).performClick();
        waitUntil(edit::isFinishing);
        // The two old pictures plus the camera picture; index 2 is the camera one.
        waitUntil(() -> pictures(4L).size() == 3);
        assertTrue(sameColour("http://localhost/" + pictures(4L).get(2).get("url"), "http://localhost/img/shot.png"));

        server.sessions.clear();
        // With the sessions cleared the edit is refused: a failure toast, the dialog closed, and
        // the edit screen left open.
        post.findViewById(R.id.post_modify).performClick();
        PostModifyActivity again = follow(PostModifyActivity.class);
        again.findViewById(R.id.cab_ib_right).performClick();
        waitUntil(() -> "수정에 실패하였습니다.".equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(again.isFinishing());
    }
}
