/*
 * A TextView that applies the shared MyHouseApp.NanumGothicBold typeface from each of its three
 * constructors, so XML inflation and creation in code give the same bold font. Both setCustomFont
 * overloads ignore their arguments and differ only in signature.
 */
package com.cyvaria.myhouse1.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cyvaria.myhouse1.MyHouseApp;

public class NanumGothicBoldTextView extends TextView{
    public NanumGothicBoldTextView(Context context) {
        super(context);

        setCustomFont(context);
    }

    public NanumGothicBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setCustomFont(context, attrs);
    }

    public NanumGothicBoldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context) {
        setTypeface(MyHouseApp.NanumGothicBold);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        setTypeface(MyHouseApp.NanumGothicBold);
    }
}
