/*
 * Holds three strings, add, date and num, set once in the constructor and only read back through
 * the getters.
 */
package com.cyvaria.myhouse1.app.freeestimate.mypage;

// 마이페이지 데이터 클래스
public class MypageData {
    private String add, date, num;

    public MypageData(String add, String date, String num){
        this.add = add;
        this.date = date;
        this.num = num;
    }

    public String getAdd(){
        return this.add;
    }

    public String getDate() {
        return this.date;
    }

    public String getNum(){
        return this.num;
    }
}
