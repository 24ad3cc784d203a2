package com.kakao.usermgmt.response.model;

/**
 * Stand-in for the Kakao SDK's UserAccount: the Kakao account holding the user's profile.
 */
public class UserAccount {

    private final Profile profile;

    public UserAccount(Profile profile) {
        this.profile = profile;
    }

    public Profile getProfile() {
        return profile;
    }
}
