package com.kakao.auth;

/**
 * Stand-in for the Kakao SDK's ApprovalType: how the app is approved.
 */
public enum ApprovalType {
    INDIVIDUAL
}
