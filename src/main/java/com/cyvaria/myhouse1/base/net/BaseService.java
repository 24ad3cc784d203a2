package com.cyvaria.myhouse1.base.net;

import com.cyvaria.myhouse1.base.model.Model;

import java.io.FileNotFoundException;

/**
 * Every service implements only the methods its endpoints have, so each method here is a default
 * that sends nothing.
 */
public interface BaseService {
    /**
     * Empty nested abstract class.
     */
    abstract class ENDPOINT {
    }

    default void create(Model model, BaseAHttpResHandler<Object> baseAHttpResHandler) {
    }

    /**
     * Declares FileNotFoundException, because MemberServiceImp sends the profile photo as a file.
     */
    default void update(Model model, BaseAHttpResHandler<Object> baseAHttpResHandler) throws FileNotFoundException {
    }

    default void update(String key, String value, String key2, String value2, BaseAHttpResHandler<Object> baseAHttpResHandler) {
    }

    default void delete(String key, String id, BaseAHttpResHandler<Object> baseAHttpResHandler) {
    }

    default void regEstimateDel(String key, String id, BaseAHttpResHandler<Object> baseAHttpResHandler) {
    }

    default void regPhoto(Model model, BaseAHttpResHandler<Object> baseAHttpResHandler) {
    }

    default void regPicture(Model model, BaseAHttpResHandler<Object> baseAHttpResHandler) {
    }

    default void updPicture(Model model, BaseAHttpResHandler<Object> baseAHttpResHandler) {
    }
}
