/*
 * Unlike Firebase, whose servers issue the token, this stub makes it on the device from
 * SecureRandom and sends no request.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;

/**
 * Stand-in for Firebase Instance ID's FirebaseInstanceId: the token is made once per
 * installation and kept in the app's private storage; getInstanceId's task completes on the main
 * thread. The application is found through ActivityThread.currentApplication(), as getInstance
 * takes no context.
 */
public class FirebaseInstanceId {

    private static final String PREF_NAME = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";
    private static final char[] TOKEN_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    private static FirebaseInstanceId instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<InstanceIdResult>();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final String token = getOrCreateToken();
                    source.setResult(new InstanceIdResult() {
                        @Override
                        public String getToken() {
                            return token;
                        }
                    });
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }

    private String getOrCreateToken() throws Exception {
        Context context = (Context) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        if (context == null) {
            throw new IllegalStateException("No application to keep the token in");
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            // An 11-character id, a colon, then 140 random characters.
            SecureRandom random = new SecureRandom();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 152; i++) {
                sb.append(i == 11 ? ':' : TOKEN_CHARS[random.nextInt(TOKEN_CHARS.length)]);
            }
            token = sb.toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
