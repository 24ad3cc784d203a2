/*
 * A TextView that takes the shared regular MyHouseApp.NanumGothic typeface from each constructor
 * and can be switched to MyHouseApp.NanumGothicBold later through setBoldFont. The setCustomFont
 * overloads ignore their arguments.
 */
package com.cyvaria.myhouse1.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cyvaria.myhouse1.MyHouseApp;

public class NanumGothicTextView extends TextView{
    public NanumGothicTextView(Context context) {
        super(context);

        setCustomFont(context);
    }

    public NanumGothicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setCustomFont(context, attrs);
    }

    public NanumGothicTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setCustomFont(context, attrs);
    }

    /**
     * Call this after construction to replace the regular typeface the constructor set with the
     * bold one.
     */
    public void setBoldFont(Context context) {
        setTypeface(MyHouseApp.NanumGothicBold);
    }

    private void setCustomFont(Context context) {
        setTypeface(MyHouseApp.NanumGothic);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        setTypeface(MyHouseApp.NanumGothic);
    }
}
