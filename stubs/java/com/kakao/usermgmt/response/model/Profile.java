package com.kakao.usermgmt.response.model;

/**
 * Stand-in for the Kakao SDK's Profile: the user's nickname and profile image URL.
 */
public class Profile {

    private final String nickname;
    private final String profileImageUrl;

    public Profile(String nickname, String profileImageUrl) {
        this.nickname = nickname;
        this.profileImageUrl = profileImageUrl;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }
}
