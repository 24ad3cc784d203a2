/*
 * A LinearLayout whose three constructors all run init, which inflates the dialog_post_emoticon
 * layout and adds it as a child.
 */
package com.cyvaria.myhouse1.app.sympathy.posts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.cyvaria.myhouse1.R;

public class BottomBar extends LinearLayout {

    Context mContext;

    public BottomBar(Context context) {
        super(context);
        init(context);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BottomBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.mContext = context;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating against this with attachToRoot false builds the XML layout params for a
        // LinearLayout, and addView then attaches the view once.
        View view = inflater.inflate(R.layout.dialog_post_emoticon, this, false);

        addView(view);
    }
}
