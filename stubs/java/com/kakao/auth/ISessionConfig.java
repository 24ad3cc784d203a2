package com.kakao.auth;

/**
 * Stand-in for the Kakao SDK's ISessionConfig: the session settings the app's adapter gives.
 */
public interface ISessionConfig {

    AuthType[] getAuthTypes();

    boolean isUsingWebviewTimer();

    boolean isSecureMode();

    ApprovalType getApprovalType();

    boolean isSaveFormData();
}
