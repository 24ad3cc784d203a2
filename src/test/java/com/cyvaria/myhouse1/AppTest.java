package com.cyvaria.myhouse1;

import org.junit.After;
import org.junit.Before;

import stubserver.StubServer;

/**
 * A test that starts the app: before it, the device and the server's first data; after it, no app work left to post
 * to the main thread while the next test is set up.
 */
public abstract class AppTest {
    protected StubServer server;

    @Before
    public void startDevice() {
        server = AppHarness.device();
        server.reset();
    }

    @After
    public void settleApp() {
        AppHarness.settle();
    }
}
