package com.cyvaria.myhouse1.app.main;

import static com.cyvaria.myhouse1.AppHarness.device;
import static com.cyvaria.myhouse1.AppHarness.follow;
import static com.cyvaria.myhouse1.AppHarness.launch;
import static com.cyvaria.myhouse1.AppHarness.launcherIntent;
import static org.junit.Assert.assertEquals;

import com.cyvaria.myhouse1.MyHouseApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    StubServer server;

    @Before
    public void setUp() {
        server = device();
        server.reset();
    }

    @Test
    public void startLoadsTheServersDataAndOpensTheMainScreen() {
        launch(launcherIntent());
        MainActivity main = follow(MainActivity.class);
        MyHouseApp app = (MyHouseApp) main.getApplication();
        assertEquals(server.tables.get("posts").size() > 10 ? 10 : server.tables.get("posts").size(), app.posts.size());
    }
}
