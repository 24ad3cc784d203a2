package com.cyvaria.myhouse1.app.model;

import com.cyvaria.myhouse1.base.model.Model;

/**
 * Fields match the form keys SmsAuthServiceImp sends: sm[id], sm[phone] and sm[number]. The id
 * is an Integer, since it is null until the first auth number request answers; it is given out
 * as text, since loopj's RequestParams sends only String values.
 */
public class SmsAuth extends Model {

    private Integer id;
    private String phone;
    private String number;

    public String getId() {
        return id == null ? null : String.valueOf(id);
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

}
