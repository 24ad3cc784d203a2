package com.cyvaria.myhouse1.app.model;

import com.cyvaria.myhouse1.base.model.Model;

/**
 * Fields match the form keys CallServiceImp sends, such as call[store_id]. call_type is never
 * set, so it is not sent.
 */
public class Call extends Model {

    private String store_id;
    private String push_token;
    private String call_type;
    private String phone;

    public String getStore_id() {
        return store_id;
    }

    public void setStore_id(String store_id) {
        this.store_id = store_id;
    }

    public String getPush_token() {
        return push_token;
    }

    public void setPush_token(String push_token) {
        this.push_token = push_token;
    }

    public String getCall_type() {
        return call_type;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

}
