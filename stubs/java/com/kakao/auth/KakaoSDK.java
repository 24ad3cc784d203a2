package com.kakao.auth;

/**
 * Stand-in for the Kakao SDK's KakaoSDK: init keeps the app's adapter, from which the session
 * takes the application context.
 */
public class KakaoSDK {

    private static KakaoAdapter adapter;

    public static void init(KakaoAdapter kakaoAdapter) {
        adapter = kakaoAdapter;
    }

    public static KakaoAdapter getAdapter() {
        return adapter;
    }
}
