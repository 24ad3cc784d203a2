/*
 * Read-only holder: the four String fields have getters but no setters, so they stay null unless
 * filled by reflection.
 */
package com.cyvaria.myhouse1.app.model;

import com.cyvaria.myhouse1.base.model.Model;

/**
 * Fields match the form keys StoryServiceImp.create sends, such as story[title].
 */
public class Story extends Model {

    private String title;
    private String content;
    private String member_id;
    private String auth_token;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getMember_id() {
        return member_id;
    }

    public String getAuth_token() {
        return auth_token;
    }

}
