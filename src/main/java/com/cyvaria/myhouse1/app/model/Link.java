/*
 * Data holder for a link preview. Every field but id has a getter and setter, and every field but
 * id is a String sent as text.
 */
package com.cyvaria.myhouse1.app.model;

import com.cyvaria.myhouse1.base.model.Model;

/**
 * Fields match the form keys LinkServiceImp sends, such as link[addr]: the preview of a pasted
 * link, attached to a post through linkable_id and linkable_type.
 */
public class Link extends Model {

    /**
     * id has a getter and no setter, so code building a Link cannot set it; it keeps its default 0
     * unless filled by reflection.
     */
    private int id;
    private String addr;
    /**
     * image, title, description and site carry the preview parts next to addr. None is checked
     * here, so any may be null.
     */
    private String image;
    private String title;
    private String description;
    private String site;
    /**
     * linkable_id and linkable_type form a pair: the id of the item and its type name.
     */
    private String linkable_id;
    private String linkable_type;
    private String auth_token;

    public int getId() {
        return id;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getLinkable_id() {
        return linkable_id;
    }

    public void setLinkable_id(String linkable_id) {
        this.linkable_id = linkable_id;
    }

    public String getLinkable_type() {
        return linkable_type;
    }

    public void setLinkable_type(String linkable_type) {
        this.linkable_type = linkable_type;
    }

    public String getAuth_token() {
        return auth_token;
    }

    public void setAuth_token(String auth_token) {
        this.auth_token = auth_token;
    }

}
