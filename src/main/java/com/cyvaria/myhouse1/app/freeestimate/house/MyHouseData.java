package com.cyvaria.myhouse1.app.freeestimate.house;

/**
 * A holder for four strings (title, money, content and photo_1), set once in the constructor and
 * read back through getters; no setters exist, so the values never change after construction.
 */
public class MyHouseData {
    private String title;
    private String money;
    private String content;
    private String photo_1;

    public MyHouseData(String title, String money, String content, String photo_1) {
        this.title = title;
        this.money = money;
        this.content = content;
        this.photo_1 = photo_1;
    }

    public String getTitle() {
        return title;
    }

    public String getMoney() {
        return money;
    }

    public String getContent() {
        return content;
    }

    public String getPhoto_1() {
        return photo_1;
    }
}
