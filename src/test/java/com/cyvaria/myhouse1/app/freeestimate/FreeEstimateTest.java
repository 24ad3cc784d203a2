/*
 * Robolectric tests that drive the free-estimate tab through its UI against the fake server. Each
 * test calls start, taps views, and waits through the harness for asynchronous loads. It then
 * checks views, the application's fields, the server's tables, toasts, dialogs, started intents
 * and the FA log tag. Tests that need more data add rows to the server tables before start, so the
 * first request already sees them. Timed behaviour such as banner rotation, pager scrolls and the
 * bottom bar's animation is moved forward by idling the main looper's clock.
 */
package com.cyvaria.myhouse1.app.freeestimate;

import static com.cyvaria.myhouse1.AppHarness.follow;
import static com.cyvaria.myhouse1.AppHarness.nextStarted;
import static com.cyvaria.myhouse1.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.banner.BannerPopImageActivity;
import com.cyvaria.myhouse1.app.freeestimate.about.About;
import com.cyvaria.myhouse1.app.freeestimate.estimate.Estimate;
import com.cyvaria.myhouse1.app.freeestimate.example.Example;
import com.cyvaria.myhouse1.app.freeestimate.example.ExamplePopImageActivity;
import com.cyvaria.myhouse1.app.freeestimate.examples.Examples;
import com.cyvaria.myhouse1.app.freeestimate.mypage.MyPage;
import com.cyvaria.myhouse1.app.freeestimate.store.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The free-estimate tab: examples, banners, example and store pages, About, analytics, bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class FreeEstimateTest extends FreeEstimateTab {

    /**
     * Moves the main looper's clock forward by ms, running the posted and delayed tasks that fall
     * due in that window.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Copies of the first example with new ids: the server then holds more than one page. */
    private void addExamples(int n) {
        // Changes the fake server's table in place; it must run before start for the first page
        // request to include the copies.
        List<Map<String, Object>> l = server.tables.get("examples");
        for (int i = 0; i < n; i++) {
            Map<String, Object> e = new LinkedHashMap<>(l.get(0));
            // The id is the size before the add plus one: with three rows the first copy gets id 4
            // and title "사례 4", and twelve copies end at id 15.
            e.put("id", (long) l.size() + 1);
            e.put("title", "사례 " + (l.size() + 1));
            l.add(e);
        }
    }

    /** The page a pager shows now, once its scroll has run its time (a frame's draw would end it). */
    private static View currentPage(ViewPager p) {
        // computeScroll brings the pager's scroll offset up to the current clock, so after idling,
        // the shown child is the one whose left edge equals scrollX.
        p.computeScroll();
        for (int i = 0; i < p.getChildCount(); i++)
            if (p.getChildAt(i).getLeft() == p.getScrollX()) return p.getChildAt(i);
        // Reached when no child lines up with the offset, for instance while a scroll is still
        // partway.
        throw new AssertionError("no current page");
    }

    private void openExample(int position) {
        ListView list = view(R.id.exampleofconstruction_list);
        // Taps the row at that list position, then waits for the Example screen to replace the
        // list.
        shadowOf(list).performItemClick(position);
        showing(Example.class);
    }

    @Test
    public void examplesPageInAndTheStatusCounterOpensTheLatestRequests() {
        // Three server examples plus twelve copies makes fifteen, more than the ten a first page
        // holds.
        addExamples(12);
        List<Map<String, Object>> houses = server.tables.get("houses");
        // Ten copies of the first house, with ids after the existing ones, give the status counter
        // a two-digit total.
        for (int i = 0; i < 10; i++) {
            Map<String, Object> h = new LinkedHashMap<>(houses.get(0));
            h.put("id", (long) houses.size() + 1);
            houses.add(h);
        }
        start();
        ListView list = view(R.id.exampleofconstruction_list);
        // Only the first page of ten is loaded at start.
        assertEquals(10, list.getAdapter().getCount());
        waitUntil(() -> list.getChildCount() > 0);
        View first = list.getChildAt(0);
        // The newest copy, id 15, comes first, so the list runs from the newest id down.
        assertEquals("사례 15", text(first, R.id.exampleofconstruction_title));
        assertEquals("서울특별시 > 강남구  한빛인테리어", text(first, R.id.exampleofconstruction_content));
        // The count is copied from the first example, whose count is 12 before any visit.
        assertEquals("12", text(first, R.id.exampleofconstruction_cnt));

        // Selecting index 9, the last row of the first page, triggers the next page, which brings
        // the adapter to all fifteen.
        list.setSelection(9);
        waitUntil(() -> list.getAdapter().getCount() == 15);
        // Index 14, the oldest entry, is the original first example, because the list is newest
        // first.
        assertEquals("30평 아파트 전체 리모델링", app.examples.get(14).get("title"));

        ViewGroup digits = view(R.id.estimate_status_size_layout);
        // The counter puts each digit of the house total in its own TextView: twelve houses give
        // "1" and "2".
        assertEquals(2, digits.getChildCount());
        assertEquals("1", ((TextView) digits.getChildAt(0)).getText().toString());
        assertEquals("2", ((TextView) digits.getChildAt(1)).getText().toString());
        assertEquals("아파트 / 서울 마포구 / 전체공사 / 박ㅇㅇ", text(R.id.estimate_status_last));

        view(R.id.estimate_status_layout).performClick();
        ViewGroup table = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_estimate_status_table);
        // One header row plus ten data rows, although twelve houses exist.
        assertEquals(1 + 10, table.getChildCount());
        // Row 1 is the first data row, after the header.
        TableRow r = (TableRow) table.getChildAt(1);
        String[] cells = {"26-01-25", "아파트", "서울 마포구", "전체", "박ㅇㅇ"};
        for (int i = 0; i < cells.length; i++) assertEquals(cells[i], ((TextView) r.getChildAt(i)).getText().toString());
    }

    @Test
    public void scrollingToTheLastPageEndAsksForMoreAndKeepsTheList() {
        start();
        ListView list = view(R.id.exampleofconstruction_list);
        // The server holds only three examples, fewer than a page.
        assertEquals(3, list.getAdapter().getCount());
        // Reaching the last row still sends one request for more, shown by a progress dialog that
        // closes when the empty answer arrives.
        list.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof ProgressDialog);
        waitUntil(() -> !d.isShowing());
        assertEquals(3, app.examples.size());
        assertEquals(3, list.getAdapter().getCount());
        // the server has no more: scrolling to the end again asks for nothing
        list.setSelection(0);
        list.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is still the same object, so no second progress dialog was created and
        // no second request was sent.
        assertSame(d, ShadowDialog.getLatestDialog());
    }

    @Test
    public void bannersScrollByThemselvesAndOpenTheirPicturesOrLink() {
        start();
        ViewPager p1 = view(R.id.examples_banner_viewpager), p2 = view(R.id.examples_banner_viewpager2);
        assertEquals(2, app.examplesBanners.size());
        // For two banners, the first pager's adapter reports Integer.MAX_VALUE pages, so its index
        // only ever steps forward; the second pager holds its single banner.
        assertEquals(Integer.MAX_VALUE, p1.getAdapter().getCount());
        assertEquals(1, p2.getAdapter().getCount());
        assertEquals("시공 후기", app.examplesBanners2.get(0).get("title"));

        // the first banner has pictures: its pop-up shows them, and the server counts the tap
        int startItem = p1.getCurrentItem();
        currentPage(p1).performClick();
        BannerPopImageActivity pop = follow(BannerPopImageActivity.class);
        ViewGroup pics = pop.findViewById(R.id.banner_popup_image_container);
        // The pop-up adds its pictures asynchronously; each picture's view carries its URL as a
        // tag.
        waitUntil(() -> pics.getChildCount() == 2);
        assertEquals(app.baseUrl + "img/event1-2.png", pics.getChildAt(1).getTag());
        // The tap is also counted on the server, raising banner 1's count to 1.
        waitUntil(() -> ((Number) row("banners", 1).get("cnt")).intValue() == 1);

        // five seconds on, the pager moves to the second banner, which has a link
        idleFor(5100);
        assertEquals(startItem + 1, p1.getCurrentItem());
        // Two more seconds let the page scroll finish; 5100 plus 2000 ms stays below a second
        // rotation at ten seconds.
        idleFor(2000);
        currentPage(p1).performClick();
        Intent browse = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        // The link banner opens a view intent whose URL is the base URL plus the banner's API
        // path.
        assertEquals(app.baseUrl + "api/v1/banners/2", browse.getDataString());
    }

    @Test
    public void exampleShowsItsPhotosWithArrowsAndOpensAPhotoFullScreen() {
        start();
        openExample(2);
        // Opening example 1 raises its server count from 12 to 13.
        waitUntil(() -> ((Number) row("examples", 1).get("cnt")).intValue() == 13);
        Example ex = (Example) inner();
        View v = ex.getView();
        assertEquals("30평 아파트 전체 리모델링", text(v, R.id.detailexampleofconstruction_title));
        assertEquals("서울특별시 > 강남구  한빛인테리어", text(v, R.id.detailexampleofconstruction_store));
        ViewPager pager = v.findViewById(R.id.detailexampleofconstruciton_viewpage);
        assertEquals(3, pager.getAdapter().getCount());

        // On page 0 the left arrow only shows a toast. Two right taps reach index 2, the last of
        // three, and a third right tap shows another toast.
        v.findViewById(R.id.viewpager_left_btn).performClick();
        assertEquals("\ub9e8 \ucc98\uc74c \ud398\uc774\uc9c0 \uc785\ub2c8\ub2e4.", ShadowToast.getTextOfLatestToast());
        v.findViewById(R.id.viewpager_right_btn).performClick();
        v.findViewById(R.id.viewpager_right_btn).performClick();
        assertEquals(2, pager.getCurrentItem());
        v.findViewById(R.id.viewpager_right_btn).performClick();
        assertEquals("\ub9e8 \ub9c8\uc9c0\ub9c9 \ud398\uc774\uc9c0 \uc785\ub2c8\ub2e4.", ShadowToast.getTextOfLatestToast());
        // Gives the arrow-driven page scroll time to finish before currentPage reads child
        // positions.
        idleFor(1000);

        View photo = currentPage(pager).findViewById(R.id.detailexampleofconstruction_image);
        // The photo's tag holds the URL of the third image, matching index 2.
        assertEquals(app.baseUrl + "img/ex1-3.png", photo.getTag());
        photo.performClick();
        ExamplePopImageActivity pop = follow(ExamplePopImageActivity.class);
        ViewPager popPager = pop.findViewById(R.id.detailexampleofconstruction_pop_image_viewpager);
        // The full-screen pop-up opens at the same index as the tapped photo.
        assertEquals(2, popPager.getCurrentItem());
        View page = currentPage(popPager);
        // The pop-up's counters are one-based: index 2 shows as "3" of "3".
        assertEquals("3", text(page, R.id.detailexampleofconstruction_popup_image_index));
        assertEquals("3", text(page, R.id.detailexampleofconstruction_popup_image_total));
    }

    @Test
    public void storePageShowsTheContractorAndItsCallReachesTheServerAndTheDialer() {
        start();
        // Position 2 is the oldest row, example 1, whose store page the next tap opens.
        openExample(2);
        ((Example) inner()).getView().findViewById(R.id.detailexampleofconstruction_btn1).performClick();
        View v = showing(Store.class).getView();
        assertEquals("한빛인테리어", text(v, R.id.detailcompany_company));
        assertEquals("서울특별시 강남구 테헤란로 1", text(v, R.id.detailcompany_companyAddr));
        ListView list = v.findViewById(R.id.detailcompany_sigonglist);
        // The store page lists the store's two examples.
        assertEquals(2, list.getAdapter().getCount());

        v.findViewById(R.id.detailcompany_companyWeb).performClick();
        Intent web = nextStarted();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.hanbit-interior.example", web.getDataString());

        v.findViewById(R.id.detailcompany_call).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_call_btn).performClick();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dial intent uses the tel URI in exactly the form the app builds it.
        assertEquals("tel:/0212345678", call.getDataString());
        // The call record reaches the server asynchronously, after the dialer intent.
        waitUntil(() -> server.tables.get("calls").size() == 1);
        Map<String, Object> c = server.tables.get("calls").get(0);
        assertEquals(1L, c.get("store_id"));
        // The record carries the application's push token, so the server can tie the call to this
        // device.
        assertEquals(app.gcmID, c.get("push_token"));
        assertEquals("01012345678", c.get("phone"));

        // one of its examples opens that example
        shadowOf(list).performItemClick(0);
        // Waits on both the fragment type and the application's loaded example, so the check sees
        // the tapped example's data and not the previous example's.
        waitUntil(() -> inner() instanceof Example && "단독주택 욕실 시공".equals(app.example.get("title")));
    }

    @Test
    public void aboutShowsItsBannersAndTheCallBannerDials() {
        start();
        // The fourth bottom-bar button switches the inner screen to About.
        view(R.id.btn4).performClick();
        View v = showing(About.class).getView();
        ListView list = v.findViewById(R.id.about_list);
        // About's list holds a single row, whose container holds the guide banners.
        waitUntil(() -> list.getChildCount() == 1);
        ViewGroup banners = list.getChildAt(0).findViewById(R.id.container_about_guide);
        assertEquals(2, banners.getChildCount());

        // The first banner opens the picture pop-up and records its banner in app.banner.
        banners.getChildAt(0).performClick();
        follow(BannerPopImageActivity.class);
        assertEquals("공간의힘 안내", app.banner.get("title"));

        // The second banner asks for confirmation in a call dialog before dialing.
        banners.getChildAt(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_call_btn).performClick();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:/07000000000", call.getDataString());
    }

    /** The hidden sequence on the due date: year held twice, month tapped 7 times, day 8 times. */
    private void analyticsTaps() {
        for (int i = 0; i < 2; i++) view(R.id.estimate_due_year).performLongClick();
        for (int i = 0; i < 7; i++) view(R.id.estimate_due_month).performClick();
        for (int i = 0; i < 8; i++) view(R.id.estimate_due_day).performClick();
    }

    @Test
    public void hiddenTapsTurnAnalyticsOffAndOn() {
        start();
        view(R.id.btn2).performClick();
        showing(Estimate.class);
        analyticsTaps();
        assertEquals("애널리틱스가 비활성화되었습니다.", ShadowToast.getTextOfLatestToast());
        // The off state is stored in app data under ANALYTICS_ON.
        assertFalse(MyHouseApp.getAppDataForBool("ANALYTICS_ON"));

        // Log lines under FA are counted before and after, so only new events are compared.
        int logged = ShadowLog.getLogsForTag("FA").size();
        view(R.id.btn1).performClick();
        showing(Examples.class);
        openExample(2);
        // Gives any asynchronous request or logging a second to run.
        idleFor(1000);
        assertEquals(logged, ShadowLog.getLogsForTag("FA").size());
        // While analytics is off, opening the example sends no count to the server either: it
        // stays at 12.
        assertEquals(12, ((Number) row("examples", 1).get("cnt")).intValue());

        view(R.id.btn2).performClick();
        showing(Estimate.class);
        // The same sequence toggles the flag back on.
        analyticsTaps();
        assertEquals("애널리틱스가 활성화되었습니다.", ShadowToast.getTextOfLatestToast());
        int on = ShadowLog.getLogsForTag("FA").size();
        view(R.id.btn1).performClick();
        showing(Examples.class);
        openExample(2);
        // With analytics on again, the view count request goes out and new FA lines appear.
        waitUntil(() -> ((Number) row("examples", 1).get("cnt")).intValue() == 13);
        assertTrue(ShadowLog.getLogsForTag("FA").size() > on);
    }

    @Test
    public void bottomBarSwitchesScreensShowsTheSelectedOneAndHidesWhileScrollingDown() {
        // Fifteen examples make the list long enough to scroll down past its top rows.
        addExamples(12);
        start();
        int[] buttons = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4};
        int[] icons = {R.id.icon1, R.id.icon2, R.id.icon3, R.id.icon4};
        Class<?>[] screens = {Examples.class, Estimate.class, MyPage.class, About.class};
        // The order starts away from the already shown Examples and ends back on it, so the list
        // exists for the scroll checks below.
        for (int b : new int[]{1, 2, 3, 0}) {
            // For index 3 the icon is tapped instead of the button, so both tap targets are
            // exercised.
            view(b == 3 ? icons[b] : buttons[b]).performClick();
            showing((Class<? extends Fragment>) screens[b]);
            // After each switch, exactly the icon of the shown screen is selected.
            for (int i = 0; i < 4; i++) assertEquals(i == b, view(icons[i]).isSelected());
        }

        View bar = view(R.id.freeestimate_bottom_bar);
        ListView list = view(R.id.exampleofconstruction_list);
        // Half a second lets any bar animation settle before its offset is read.
        idleFor(500);
        assertEquals(0f, bar.getTranslationY(), 0f);
        // Jumping down to row 4 counts as a downward scroll, which slides the bar off its resting
        // place.
        list.setSelection(4);
        idleFor(500);
        assertNotEquals(0f, bar.getTranslationY(), 0f);
        // Returning to the top brings the bar back to a translation of 0.
        list.setSelection(0);
        idleFor(500);
        assertEquals(0f, bar.getTranslationY(), 0f);
    }
}
