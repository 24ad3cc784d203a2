/*
 * An EditText that applies the shared regular MyHouseApp.NanumGothic typeface in every
 * constructor, so fields inflated from XML and fields built in code look alike. Both initView
 * overloads do the same thing and ignore the attributes.
 */
package com.cyvaria.myhouse1.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.cyvaria.myhouse1.MyHouseApp;

public class NanumGothicEditText extends EditText {
    public NanumGothicEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    public NanumGothicEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public NanumGothicEditText(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context, AttributeSet attrs) {
        setTypeface(MyHouseApp.NanumGothic);
    }

    private void initView(Context context) {
        setTypeface(MyHouseApp.NanumGothic);
    }
}
