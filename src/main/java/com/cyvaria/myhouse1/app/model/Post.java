/*
 * Plain data holder with a getter and setter for each field and no logic.
 */
package com.cyvaria.myhouse1.app.model;

import com.cyvaria.myhouse1.base.model.Model;

/**
 * Fields match the form keys PostServiceImp sends, such as post[title]. StoryServiceImp.update
 * sends a story under the same post[...] keys.
 */
public class Post extends Model {

    /**
     * id is an int, so it is 0 until setId is called; the other fields are Strings and start null.
     */
    private int id;
    private String title;
    private String content;
    /**
     * member_id is text, so a numeric member id must be turned into a String before setMember_id.
     */
    private String member_id;
    private String auth_token;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMember_id() {
        return member_id;
    }

    public void setMember_id(String member_id) {
        this.member_id = member_id;
    }

    public String getAuth_token() {
        return auth_token;
    }

    public void setAuth_token(String auth_token) {
        this.auth_token = auth_token;
    }

}
