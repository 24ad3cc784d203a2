package com.cyvaria.myhouse1.app.model;

import java.util.Map;

/**
 * Answer of the write endpoints and of sign-in and sign-up, read by Gson. success is compared
 * with "true"; a JSON true or "true" both read into the String. data holds what each call
 * returns, such as auth_token, member or post_id.
 */
public class Result {

    private String success;
    private Map<String, Object> data;
    private String info;

    public String getSuccess() {
        return success;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public String getInfo() {
        return info;
    }

}
