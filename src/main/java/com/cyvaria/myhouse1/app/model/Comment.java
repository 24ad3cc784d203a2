/*
 * Plain data holder with a getter and setter per field and no logic; all values are Strings, so
 * ids are sent as text.
 */
package com.cyvaria.myhouse1.app.model;

import com.cyvaria.myhouse1.base.model.Model;

/**
 * Fields match the form keys CommentServiceImp sends, such as comment[content]. commentable_type
 * names what the comment belongs to, such as "Post".
 */
public class Comment extends Model {

    private String content;
    private String member_id;
    /**
     * commentable_id is the id of the item named by commentable_type, so the two are set as a
     * pair.
     */
    private String commentable_id;
    private String commentable_type;
    /**
     * auth_token is a field like the others, so it goes out among the comment's form keys.
     */
    private String auth_token;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMember_id() {
        return member_id;
    }

    public void setMember_id(String member_id) {
        this.member_id = member_id;
    }

    public String getCommentable_id() {
        return commentable_id;
    }

    public void setCommentable_id(String commentable_id) {
        this.commentable_id = commentable_id;
    }

    public String getCommentable_type() {
        return commentable_type;
    }

    public void setCommentable_type(String commentable_type) {
        this.commentable_type = commentable_type;
    }

    public String getAuth_token() {
        return auth_token;
    }

    public void setAuth_token(String auth_token) {
        this.auth_token = auth_token;
    }

}
