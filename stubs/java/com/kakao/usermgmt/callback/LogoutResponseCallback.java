package com.kakao.usermgmt.callback;

/**
 * Stand-in for the Kakao SDK's LogoutResponseCallback: told when UserManagement.requestLogout is done.
 */
public abstract class LogoutResponseCallback {

    public abstract void onCompleteLogout();
}
