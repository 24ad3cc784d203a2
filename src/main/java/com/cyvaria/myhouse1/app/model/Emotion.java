/*
 * Plain data holder with a getter and setter for each field and no logic; every id except id is a
 * String sent as text.
 */
package com.cyvaria.myhouse1.app.model;

import com.cyvaria.myhouse1.base.model.Model;

/**
 * Fields match the form keys EmotionServiceImp sends, such as emotion[emoticon_id]. The id is
 * not sent; update puts it in the path.
 */
public class Emotion extends Model {

    /**
     * id is an int, so it is 0 until setId is called; the update call reads it to build the
     * request path.
     */
    private int id;
    private String member_id;
    private String emoticon_id;
    /**
     * emotable_id is the id of the item named by emotable_type, like a comment's commentable pair,
     * and emoticon_id is sent beside them.
     */
    private String emotable_id;
    private String emotable_type;
    private String auth_token;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMember_id() {
        return member_id;
    }

    public void setMember_id(String member_id) {
        this.member_id = member_id;
    }

    public String getEmoticon_id() {
        return emoticon_id;
    }

    public void setEmoticon_id(String emoticon_id) {
        this.emoticon_id = emoticon_id;
    }

    public String getEmotable_id() {
        return emotable_id;
    }

    public void setEmotable_id(String emotable_id) {
        this.emotable_id = emotable_id;
    }

    public String getEmotable_type() {
        return emotable_type;
    }

    public void setEmotable_type(String emotable_type) {
        this.emotable_type = emotable_type;
    }

    public String getAuth_token() {
        return auth_token;
    }

    public void setAuth_token(String auth_token) {
        this.auth_token = auth_token;
    }

}
