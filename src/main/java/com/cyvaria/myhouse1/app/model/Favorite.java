/*
 * Holds one favorite record as plain fields with getters and setters and no logic of its own.
 * FavoriteServiceImp.create reads member_id, favorable_id, favorable_type and auth_token from it
 * to build the favorite[...] form fields and the auth_token field of a POST request.
 */
package com.cyvaria.myhouse1.app.model;

import com.cyvaria.myhouse1.base.model.Model;

public class Favorite extends Model {

    /**
     * The id is kept as an int, while every other field here is a String. It stays 0 until setId
     * is called.
     */
    private int id;
    private String created_at;
    private String auth_token;
    private String member_id;
    private String favorable_id;
    private String favorable_type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getAuth_token() {
        return auth_token;
    }

    public void setAuth_token(String auth_token) {
        this.auth_token = auth_token;
    }

    public String getMember_id() {
        return member_id;
    }

    public void setMember_id(String member_id) {
        this.member_id = member_id;
    }

    public String getFavorable_id() {
        return favorable_id;
    }

    public void setFavorable_id(String favorable_id) {
        this.favorable_id = favorable_id;
    }

    public String getFavorable_type() {
        return favorable_type;
    }

    public void setFavorable_type(String favorable_type) {
        this.favorable_type = favorable_type;
    }

}
