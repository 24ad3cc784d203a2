package com.cyvaria.myhouse1.app.model;

import com.cyvaria.myhouse1.base.model.Model;

import java.io.File;

/**
 * A house photo sent as the multipart house_photo[photo]. The answer's id (a JSON number) is
 * read into the String id, which the estimate form collects into photo_ids.
 */
public class Photo extends Model {

    private String id;
    /**
     * Transient, so Gson leaves it out of the JSON.
     */
    private transient File file;

    public String getId() {
        return id;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

}
