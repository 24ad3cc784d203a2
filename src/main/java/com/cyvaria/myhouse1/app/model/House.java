package com.cyvaria.myhouse1.app.model;

import com.cyvaria.myhouse1.base.model.Model;

import java.util.HashMap;

/**
 * A free estimate request. Its form values live in one map rather than in fields.
 */
public class House extends Model {

    /**
     * HousesServiceImp sends each entry as house[key], except photo_ids, which goes top-level. The
     * map is raw, so the form's HashMap<String, String> goes in and the service reads it as
     * HashMap<String, Object>.
     */
    private HashMap key;

    public HashMap getKey() {
        return key;
    }

    public void setKey(HashMap key) {
        this.key = key;
    }

}
