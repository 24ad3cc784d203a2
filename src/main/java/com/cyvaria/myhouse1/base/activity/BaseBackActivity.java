package com.cyvaria.myhouse1.base.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.cyvaria.myhouse1.R;

/**
 * A screen whose action bar is a custom layout with a title and a back button that closes it.
 */
public abstract class BaseBackActivity extends BaseFActivity {

    /**
     * Shows layoutId (custom_actionbar, or a layout with its cab_tv_title, cab_ib_left and
     * cab_ib_right) as the action bar, titled title; the right button is hidden. Call after
     * setContentView.
     */
    protected void setBackActionBar(int layoutId, String title) {
        //-- 액션바 모습설정
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        View actionBarView = LayoutInflater.from(this).inflate(layoutId, null);
        ((TextView) actionBarView.findViewById(R.id.cab_tv_title)).setText(title);
        ImageButton ibLeft = (ImageButton) actionBarView.findViewById(R.id.cab_ib_left);
        ibLeft.setImageResource(R.drawable.header_icon_back);
        ibLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        actionBarView.findViewById(R.id.cab_ib_right).setVisibility(View.INVISIBLE);
        actionBar.setCustomView(actionBarView);
        actionBar.setDisplayShowCustomEnabled(true);
    }
}
