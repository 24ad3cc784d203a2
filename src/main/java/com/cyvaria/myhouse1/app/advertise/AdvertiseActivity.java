/*
 * Builds a fullscreen screen from the map in app.adFullsize: the title goes into a text view, and
 * imageLoader loads the image from baseUrl plus the stored url. The close button and the back key
 * both go through redirectMainActivity. Each onCreate logs the screen and the ad to analytics.
 */
package com.cyvaria.myhouse1.app.advertise;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.main.MainActivity;
import com.cyvaria.myhouse1.base.activity.BaseFActivity;
import com.cyvaria.myhouse1.util.AnalyticsUtil;

import java.util.Map;

/**
 * Full-size ad shown at start. SplashActivity starts it when app.adFullsize is set; the ad is a
 * banner map (id, title, banner_type_name, photo.photo.url relative to baseUrl). Closing it goes
 * on to MainActivity.
 */
public class AdvertiseActivity extends BaseFActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Title Bar 제거
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The title feature and fullscreen flags are set before setContentView, since a window
        // feature requested after the content is set throws.
        setContentView(R.layout.activity_advertise);

        Map ad = app.adFullsize;
        ((TextView) findViewById(R.id.advertise_title)).setText((String) ad.get("title"));
        // A null at either photo level throws NullPointerException here.
        Map photo = (Map) ((Map) ad.get("photo")).get("photo");
        imageLoader.displayImage(app.baseUrl + photo.get("url"), (ImageView) findViewById(R.id.advertise_image));

        findViewById(R.id.advertise_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redirectMainActivity();
            }
        });

        // Analytics
        AnalyticsUtil.setCurrentScreenActivityAdvertise(app, this);
        AnalyticsUtil.logEventAd(app, ad);
    }

    @Override
    public void onBackPressed() {
        redirectMainActivity();
    }

    private void redirectMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing keeps the ad out of the back stack, so back from MainActivity does not return
        // to it.
        finish();
    }
}
