package com.kakao.usermgmt;

/**
 * Settings of the Kakao SDK stand-in: the Kakao account that UserManagement.me answers with.
 * A test or a start script may set these before signing in.
 */
public class StandInAccount {

    public static long id = 1000001L;
    public static String nickname = "카카오사용자";
    /** Null means the account has no profile image. */
    public static String profileImageUrl = null;
}
