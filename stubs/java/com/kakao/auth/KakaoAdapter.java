package com.kakao.auth;

/**
 * Stand-in for the Kakao SDK's KakaoAdapter: the app's settings handed to KakaoSDK.init.
 */
public abstract class KakaoAdapter {

    public abstract ISessionConfig getSessionConfig();

    public abstract IApplicationConfig getApplicationConfig();
}
