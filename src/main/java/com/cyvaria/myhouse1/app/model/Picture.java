package com.cyvaria.myhouse1.app.model;

import com.cyvaria.myhouse1.base.model.Model;

import java.io.File;

/**
 * Fields match the form keys PictureServiceImp sends, such as picture[title]. The picture is
 * attached to a post or story through imageable_id and imageable_type.
 */
public class Picture extends Model {

    private int id;
    private String title;
    private String memo;
    /**
     * Sent as the multipart picture[photo]. Transient, so Gson leaves it out of the JSON.
     */
    private transient File file;
    private String imageable_id;
    private String imageable_type;
    private String auth_token;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getImageable_id() {
        return imageable_id;
    }

    public void setImageable_id(String imageable_id) {
        this.imageable_id = imageable_id;
    }

    public String getImageable_type() {
        return imageable_type;
    }

    public void setImageable_type(String imageable_type) {
        this.imageable_type = imageable_type;
    }

    public String getAuth_token() {
        return auth_token;
    }

    public void setAuth_token(String auth_token) {
        this.auth_token = auth_token;
    }

}
