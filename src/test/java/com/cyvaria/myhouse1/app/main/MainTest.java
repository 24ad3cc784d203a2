/*
 * Robolectric tests of the main activity: deep links opened as fresh app starts, the top tabs and
 * options menu, the back-press exit prompt, the examples filter round-tripped through a
 * started-for-result activity, and the push token that my page sends to the fake server.
 * exampleRows reads list rows through the adapter. open launches a link on a fresh device and
 * follows it to MainActivity. filter runs FilterExamplesActivity from main's own search intent and
 * feeds its result back into main.
 */
package com.cyvaria.myhouse1.app.main;

import static com.cyvaria.myhouse1.AppHarness.device;
import static com.cyvaria.myhouse1.AppHarness.follow;
import static com.cyvaria.myhouse1.AppHarness.launch;
import static com.cyvaria.myhouse1.AppHarness.nextStarted;
import static com.cyvaria.myhouse1.AppHarness.startMain;
import static com.cyvaria.myhouse1.AppHarness.waitUntil;
import static com.cyvaria.myhouse1.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cyvaria.myhouse1.AppTest;
import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.auth.SignInActivity;
import com.cyvaria.myhouse1.app.story.story.StoryActivity;
import com.cyvaria.myhouse1.app.sympathy.post.PostActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends AppTest {

    /** The titles of the examples list's rows, as the rows show them. */
    private static List<String> exampleRows(Activity main) {
        ListView list = main.findViewById(R.id.exampleofconstruction_list);
        // Row views are built through getView with no view to reuse, so every row is read,
        // including rows not on screen.
        ListAdapter a = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++)
            out.add(((TextView) a.getView(i, null, list).findViewById(R.id.exampleofconstruction_title)).getText().toString());
        return out;
    }

    /** Opens a link as a fresh start of the app would (each link in its own process). */
    private static MainActivity open(String link) {
        device();
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        return follow(MainActivity.class);
    }

    @Test
    public void deepLinksOpenTheExampleThePostAndTheStory() {
        MainActivity main = open("https://sharelink.example/app/examples/1");
        // The example page's title must match the application's examples entry at index 1.
        assertEquals(((MyHouseApp) main.getApplication()).examples.get(1).get("title"), text(main, R.id.detailexampleofconstruction_title));
        open("http://deeplink.example/app/posts/2");
        // Post id 2 is the second row of the posts table, index 1; below, story id 1 is index 0.
        assertEquals(server.tables.get("posts").get(1).get("title"), text(follow(PostActivity.class), R.id.post_title));
        open("kakaomyhouse://kakaolink?type=stories&id=1");
        assertEquals(server.tables.get("stories").get(0).get("title"), text(follow(StoryActivity.class), R.id.story_title));
        // a link with too few path segments, or a post or story link with no id: the main screen
        for (String link : new String[]{"https://sharelink.example/app", "http://deeplink.example/app/posts",
                "kakaomyhouse://kakaolink?type=posts", "kakaomyhouse://kakaolink?type=stories"})
            open(link);
    }

    @Test
    public void mainScreenTabsMenuAndBack() {
        MainActivity main = startMain();
        // The tabs view's first child is the strip, holding one TextView per tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) titles.add(((TextView) strip.getChildAt(i)).getText().toString());
        assertEquals(Arrays.asList("무료견적", "스토리", "포스트"), titles);
        assertEquals(3, exampleRows(main).size());
        assertTrue(main.menuItemSearch.isVisible());
        assertEquals(FilterExamplesActivity.class.getName(), openFilter(main).getComponent().getClassName());

        ViewPager pager = main.findViewById(R.id.pager);
        // Page 2 shows the my-page menu item and hides search.
        pager.setCurrentItem(2);
        assertTrue(main.menuItemMy.isVisible());
        assertFalse(main.menuItemSearch.isVisible());
        shadowOf(main).clickMenuItem(R.id.action_my);
        Intent my = nextStarted();
        assertEquals(SignInActivity.class.getName(), my.getComponent().getClassName());
        assertEquals("Settings", my.getStringExtra("type"));

        // Clearing the log first means the check below sees only the screen event from switching
        // back to tab 0.
        ShadowLog.clear();
        pager.setCurrentItem(0);
        assertTrue(ShadowLog.getLogsForTag("FA").stream().anyMatch(l -> l.msg.contains("name=시공사례 목록")));
        // The About screen removes the examples list from the hierarchy; one back press brings it
        // back. The next back press only shows the exit toast, and the one after that finishes.
        main.findViewById(R.id.btn4).performClick();
        waitUntil(() -> main.findViewById(R.id.exampleofconstruction_list) == null);
        main.onBackPressed();
        waitUntil(() -> main.findViewById(R.id.exampleofconstruction_list) != null);
        main.onBackPressed();
        assertEquals("종료를 원하시면 다시 한 번 \"Back key\"를 눌러 주시기 바랍니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** Taps search and returns the intent it starts for a result. */
    private static Intent openFilter(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_search);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The request code must be OPEN_SEARCH_EXAMPLES for main to route the result to its
        // examples list.
        assertEquals(MainActivity.OPEN_SEARCH_EXAMPLES, started.requestCode);
        return started.intent;
    }

    /** Runs the filter screen for main with the given taps and hands its result back. */
    private static FilterExamplesActivity filter(MainActivity main, java.util.function.Consumer<FilterExamplesActivity> taps) {
        Intent search = openFilter(main);
        // The filter screen is built from the same intent that main started, as a real start would
        // do.
        FilterExamplesActivity f = Robolectric.buildActivity(FilterExamplesActivity.class, search).setup().get();
        taps.accept(f);
        // The taps must end the filter screen, or there would be no result to hand back.
        assertTrue(f.isFinishing());
        // receiveResult delivers the filter screen's result code and intent to main's result
        // handler.
        shadowOf(main).receiveResult(search, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        return f;
    }

    @Test
    public void filterByStoreNameOrRegionShowsTheServersExamples() {
        MainActivity main = startMain();
        // ten newer examples of the first store: its list takes two pages
        List<Map<String, Object>> examples = server.tables.get("examples");
        // Ten copies of example index 2 get ids 101 to 110 and new titles.
        for (int i = 1; i <= 10; i++) {
            Map<String, Object> e = new LinkedHashMap<>(examples.get(2));
            e.put("id", 100L + i);
            e.put("title", "욕실 시공 " + i);
            examples.add(e);
        }
        FilterExamplesActivity f = filter(main, a -> {
            AutoCompleteTextView name = a.findViewById(R.id.autoCompleteTextView);
            name.setText("한빛");
            // Typing a prefix fills the autocomplete with one matching store name. Setting the
            // full name then lets the filter button send that store.
            waitUntil(() -> name.getAdapter().getCount() == 1);
            assertEquals("한빛인테리어", name.getAdapter().getItem(0));
            name.setText("한빛인테리어");
            a.findViewById(R.id.examples_btn_filter).performClick();
        });
        // A store search sends stateId 0 with storeId 1.
        assertEquals(0, shadowOf(f).getResultIntent().getIntExtra("stateId", -1));
        assertEquals(1, shadowOf(f).getResultIntent().getIntExtra("storeId", -1));
        // The first page holds the ten new copies.
        waitUntil(() -> exampleRows(main).size() == 10);
        ((ListView) main.findViewById(R.id.exampleofconstruction_list)).setSelection(9);
        waitUntil(() -> exampleRows(main).size() > 10);
        // Selecting row 9 loads the second page, which holds the store's two original examples,
        // newest first.
        assertEquals(Arrays.asList("단독주택 욕실 시공", "30평 아파트 전체 리모델링"), exampleRows(main).subList(10, exampleRows(main).size()));

        f = filter(main, a -> {
            GridView grid = a.findViewById(R.id.sidoGrid);
            // Grid position 9 is the region compared here, and the stateId sent equals that
            // position.
            assertEquals("서울특별시", grid.getAdapter().getItem(9));
            shadowOf(grid).performItemClick(9);
        });
        assertEquals(9, shadowOf(f).getResultIntent().getIntExtra("stateId", -1));
        waitUntil(() -> exampleRows(main).equals(Arrays.asList("30평 아파트 전체 리모델링")));
    }

    @Test
    public void filterWithNoExamplesSaysSoAndShowsTheNationwideList() {
        MainActivity main = startMain();
        // The region at grid position 1 has no examples, so main shows a toast and falls back to
        // the full list of three.
        filter(main, a -> shadowOf((GridView) a.findViewById(R.id.sidoGrid)).performItemClick(1));
        waitUntil(() -> "해당 지역의 시공사례는 준비중입니다.".equals(ShadowToast.getTextOfLatestToast()));
        waitUntil(() -> exampleRows(main).size() == 3);
    }

    @Test
    public void pushTokenComesFromInstanceIdAndGoesWithRequests() {
        MainActivity main = startMain();
        MyHouseApp app = (MyHouseApp) main.getApplication();
        String[] token = new String[1];
        // The token is read straight from FirebaseInstanceId so it can be compared with the one
        // the app stored.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(r -> token[0] = r.getToken());
        waitUntil(() -> token[0] != null && app.gcmID != null);
        assertEquals(token[0], app.gcmID);
        // the server keeps this device's request under its token; my page asks for it by push_token
        server.tables.get("houses").get(0).put("push_token", token[0]);
        main.findViewById(R.id.btn3).performClick();
        // The third button opens my page, which asks the server for houses by push_token; exactly
        // one matches.
        waitUntil(() -> app.myHouses != null && app.myHouses.size() == 1);
        assertEquals("박지민", app.myHouses.get(0).get("owner_name"));
    }
}
