/*
 * An EditText whose constructors all apply the shared MyHouseApp.NanumGothicBold typeface, so it
 * renders the same whether inflated from XML or built in code. The attributes play no part in the
 * font, and a typeface that is still null leaves the default font.
 */
package com.cyvaria.myhouse1.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.cyvaria.myhouse1.MyHouseApp;

public class NanumGothicBoldEditText extends EditText {
    public NanumGothicBoldEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    public NanumGothicBoldEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public NanumGothicBoldEditText(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context, AttributeSet attrs) {
        setTypeface(MyHouseApp.NanumGothicBold);
    }

    private void initView(Context context) {
        setTypeface(MyHouseApp.NanumGothicBold);
    }
}
