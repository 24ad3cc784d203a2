package com.kakao.auth;

import com.kakao.util.exception.KakaoException;

/**
 * Stand-in for the Kakao SDK's ISessionCallback: told when the session opens or fails to open.
 */
public interface ISessionCallback {

    void onSessionOpened();

    void onSessionOpenFailed(KakaoException exception);
}
