/*
 * Holds a title, a text named context and an int image value, all set once by the constructor and
 * only read through getters.
 */
package com.cyvaria.myhouse1.app.settings;

public class MySympathiesData {
    private String title;
    private String context;
    private int image;

    public MySympathiesData(String title, String context, int image) {
        super();
        this.title = title;
        this.context = context;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public String getContext() {
        return context;
    }

    public int getImage() {
        return image;
    }
}
