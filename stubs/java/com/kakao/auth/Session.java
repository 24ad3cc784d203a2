package com.kakao.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Kakao SDK's Session: keeps the callbacks and an opened/closed state. The
 * state is also kept in the app's private storage, so a session opened and not closed is opened
 * again by checkAndImplicitOpen after a restart. Callbacks arrive on the main thread.
 */
public class Session {

    private static final String PREF_NAME = "kakao_session";
    private static final String KEY_OPENED = "opened";

    private static Session currentSession;

    private final List<ISessionCallback> callbacks = new ArrayList<ISessionCallback>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean opened = false;

    public static synchronized Session getCurrentSession() {
        if (currentSession == null) {
            currentSession = new Session();
        }
        return currentSession;
    }

    public synchronized void addCallback(ISessionCallback callback) {
        // A callback added twice is told once.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public synchronized void removeCallback(ISessionCallback callback) {
        callbacks.remove(callback);
    }

    public boolean isOpened() {
        return opened;
    }

    /** Closed means neither open now nor left open by an earlier run. */
    public boolean isClosed() {
        return !opened && !isStoredOpen();
    }

    /** Opens again a session that was opened and not closed, and tells the callbacks. */
    public boolean checkAndImplicitOpen() {
        if (isClosed()) {
            return false;
        }
        open();
        return true;
    }

    /** The stand-in starts no login screen for a result, so no result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Opens the session with the stand-in's account (LoginButton's click) and tells the callbacks. */
    public void open() {
        opened = true;
        storeOpen(true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ISessionCallback callback : copyCallbacks()) {
                    callback.onSessionOpened();
                }
            }
        });
    }

    /** Closes the session (UserManagement.requestLogout). */
    public void close() {
        opened = false;
        storeOpen(false);
    }

    private synchronized List<ISessionCallback> copyCallbacks() {
        return new ArrayList<ISessionCallback>(callbacks);
    }

    private boolean isStoredOpen() {
        SharedPreferences prefs = getPreferences();
        return prefs != null && prefs.getBoolean(KEY_OPENED, false);
    }

    private void storeOpen(boolean value) {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            prefs.edit().putBoolean(KEY_OPENED, value).apply();
        }
    }

    private SharedPreferences getPreferences() {
        KakaoAdapter adapter = KakaoSDK.getAdapter();
        if (adapter == null) {
            return null;
        }
        Context context = adapter.getApplicationConfig().getApplicationContext();
        return context == null ? null : context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
