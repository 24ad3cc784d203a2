/*
 * Drives the app's launch through the splash screen against the stub server that AppTest provides,
 * then checks what the application object holds once the main screen opens. Each test edits
 * server.tables before launching, because the splash reads the server's data as it starts. The
 * first app_infos row decides the version gate, an advertises row makes the ad screen come first,
 * and an unreachable baseUrl makes the splash give up. AppHarness's launch, follow and nextStarted
 * walk the activities the app starts in turn, and waitUntil waits for results that come later.
 */
package com.cyvaria.myhouse1.app.main;

import static com.cyvaria.myhouse1.AppHarness.follow;
import static com.cyvaria.myhouse1.AppHarness.launch;
import static com.cyvaria.myhouse1.AppHarness.launcherIntent;
import static com.cyvaria.myhouse1.AppHarness.nextStarted;
import static com.cyvaria.myhouse1.AppHarness.startMain;
import static com.cyvaria.myhouse1.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.cyvaria.myhouse1.AppTest;
import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.advertise.AdvertiseActivity;
import com.kakao.auth.KakaoSDK;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    /**
     * Expected size of a list the app caches: the table's row count capped at 10. A 3-row table
     * expects 3 and a 14-row table expects 10, so these checks hold only if the app keeps at most
     * ten rows of each such list.
     */
    private int rows(String table) {
        return Math.min(10, server.tables.get(table).size());
    }

    /** Starts the splash from the launcher with the server's version set to v. */
    private SplashActivity startWithVersion(String v) {
        // The version goes into the first app_infos row, the one the splash reads. Per the version
        // gate test, 1.0.1 and 2.0.0 bring the update dialog, while 1.0.0 and 0.9.9 pass to the
        // main screen.
        server.tables.get("app_infos").get(0).put("version", v);
        return launch(launcherIntent());
    }

    /**
     * Checks both halves of startup. First, what the application sets up itself: the server
     * addresses, the image loader, the Kakao adapter bound to this app, the analytics flag, both
     * fonts and the region list. Then, what it loads from the server.
     */
    @Test
    public void startSetsUpTheAppLoadsTheServersDataAndOpensTheMainScreen() {
        MainActivity main = startMain();
        MyHouseApp app = (MyHouseApp) main.getApplication();
        assertEquals("http://localhost/", app.baseUrl);
        assertEquals("https://localhost/", app.httpsUrl);
        assertTrue(ImageLoader.getInstance().isInited());
        assertSame(app, KakaoSDK.getAdapter().getApplicationConfig().getApplicationContext());
        assertTrue(MyHouseApp.getAppDataForBool("ANALYTICS_ON"));
        assertNotNull(MyHouseApp.NanumGothic);
        assertNotNull(MyHouseApp.NanumGothicBold);
        assertEquals("전체", app.sido[0]);

        // With the default data there is no full-size ad, so adFullsize stays null. The estimate
        // status holds the house count as a Double, so the table size is cast first; assertEquals
        // on Objects would otherwise compare an Integer with a Double and fail.
        assertEquals("1.0.0", app.appInfo.get("version"));
        assertNull(app.adFullsize);
        assertEquals((double) server.tables.get("houses").size(), app.estimateStatus.get("size"));
        assertEquals(rows("examples"), app.examples.size());
        // Stores are matched on the first row's name rather than on a count.
        assertEquals(server.tables.get("stores").get(0).get("name"), app.stores.get(0).get("name"));
        assertEquals(rows("banners"), app.banners.size());
        assertEquals(rows("emoticons"), app.emoticons.size());
        assertEquals(rows("stories"), app.stories.size());
        assertEquals(rows("posts"), app.posts.size());
        assertEquals(rows("notices"), app.notices.size());
    }

    /**
     * Three cases run in one splash sequence. ShadowAlertDialog.reset is needed between them
     * because getLatestAlertDialog would otherwise still return the previous case's dialog.
     */
    @Test
    public void versionGate() {
        // newer on the server: the update dialog, whose "업데이트" opens the store and closes the app
        SplashActivity splash = startWithVersion("1.0.1");
        // The version check finishes off the main thread, so the dialog is waited for rather than
        // read at once.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("새 버전이 출시되었습니다. 업데이트한 후 이용해 주세요.", shadowOf(dialog).getMessage().toString());
        // The positive button starts a view intent on the store page for this package and finishes
        // the splash at the same time.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent market = nextStarted();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.cyvaria.myhouse1", market.getDataString());
        assertTrue(splash.isFinishing());

        // "닫기" only closes
        ShadowAlertDialog.reset();
        SplashActivity closed = startWithVersion("2.0.0");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Finishing can come after the click returns, so it is waited for.
        waitUntil(closed::isFinishing);
        // The negative button starts nothing, neither the store nor the main screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // the same version and an older one go on to the main screen
        ShadowAlertDialog.reset();
        // Each version launches a fresh splash, and the next started activity must be the main
        // screen.
        for (String v : new String[]{"1.0.0", "0.9.9"}) {
            startWithVersion(v);
            assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        }
        // The reset before the loop means this proves neither run showed a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startWithNoNetworkSaysSoAndCloses() {
        ((MyHouseApp) RuntimeEnvironment.getApplication()).baseUrl = "http://localhost:1/";
        // The baseUrl above points at port 1 on localhost, so the splash's server call cannot
        // connect. The splash then shows a toast and finishes without opening any screen.
        SplashActivity splash = launch(launcherIntent());
        waitUntil(splash::isFinishing);
        assertEquals("서버에 연결할 수 없습니다. 잠시 후 다시 시도해 주세요.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void fullSizeAdShowsAndGoesOnToTheMainScreen() {
        // One advertises row is enough for the splash to open AdvertiseActivity before the main
        // screen, and the ad screen shows this row's title.
        Map<String, Object> ad = new LinkedHashMap<>();
        ad.put("id", 1L);
        ad.put("title", "봄맞이 욕실 할인");
        ad.put("banner_type_name", "전면 광고");
        ad.put("photo", "img/ad1.png");
        server.tables.get("advertises").add(ad);
        launch(launcherIntent());
        AdvertiseActivity adScreen = follow(AdvertiseActivity.class);
        assertEquals("봄맞이 욕실 할인", ((TextView) adScreen.findViewById(R.id.advertise_title)).getText().toString());
        // Closing the ad finishes its screen and the launch goes on to MainActivity.
        adScreen.findViewById(R.id.advertise_close).performClick();
        assertTrue(adScreen.isFinishing());
        follow(MainActivity.class);
    }
}
