/*
 * Member data holder used both as form fields and, through Gson, as JSON. Every field but
 * is_authenticated has a getter and setter, and there is no logic.
 */
package com.cyvaria.myhouse1.app.model;

import com.cyvaria.myhouse1.base.model.Model;

import java.io.File;

/**
 * Fields match the form keys MemberServiceImp sends, such as member[nickname], and the JSON
 * keys of the member sent to registrations.json and sessions.json.
 */
public class Member extends Model {

    /**
     * id is an int, so a new Member carries 0 until setId is called.
     */
    private int id;
    private String email;
    /**
     * password is a plain, non-transient field, so Gson writes it into the JSON wherever the
     * member is serialised.
     */
    private String password;
    private String phone;
    private String nickname;
    /**
     * auth_from, auth_id and auth_token are separate Strings, and no link between them is enforced
     * here.
     */
    private String auth_from;
    private String auth_id;
    private String auth_token;
    /**
     * Sent as the multipart member[profile_photo]. Transient, so Gson leaves it out of the JSON.
     */
    private transient File profile_photo;
    private String push_token;
    /**
     * is_authenticated has a setter and no getter. It is a String rather than a boolean, so it
     * holds whatever text the caller passes.
     */
    private String is_authenticated;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAuth_from() {
        return auth_from;
    }

    public void setAuth_from(String auth_from) {
        this.auth_from = auth_from;
    }

    public String getAuth_id() {
        return auth_id;
    }

    public void setAuth_id(String auth_id) {
        this.auth_id = auth_id;
    }

    public String getAuth_token() {
        return auth_token;
    }

    public void setAuth_token(String auth_token) {
        this.auth_token = auth_token;
    }

    public File getProfile_photo() {
        return profile_photo;
    }

    public void setProfile_photo(File profile_photo) {
        this.profile_photo = profile_photo;
    }

    public String getPush_token() {
        return push_token;
    }

    public void setPush_token(String push_token) {
        this.push_token = push_token;
    }

    public void setIs_authenticated(String is_authenticated) {
        this.is_authenticated = is_authenticated;
    }

}
