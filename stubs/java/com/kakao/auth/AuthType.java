package com.kakao.auth;

/**
 * Stand-in for the Kakao SDK's AuthType: the login types a session may use.
 */
public enum AuthType {
    KAKAO_LOGIN_ALL
}
