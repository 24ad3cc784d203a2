/*
 * Shows the member in app.member and a two-page pager of that member's lists. onCreate builds the
 * photo options and fills nickname and photo through setMember. It then wires the edit button to
 * EditProfileActivity and attaches the adapter. onActivityResult either closes the screen when
 * app.member has become null or refills the profile after a save.
 */
package com.cyvaria.myhouse1.app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.base.activity.BaseBackActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Map;

/**
 * The signed-in member's page: profile, my posts and my favourites as two pages, and the way to
 * edit the profile. Closes after the member signs out in EditProfileActivity.
 */
public class SettingsActivity extends BaseBackActivity {
    /**
     * Request code that onActivityResult matches to tell the edit-profile answer from others.
     */
    public static final int EDIT_PROFILE_ACTIVITY = 1;
    private DisplayImageOptions memberProfilePhotoOptions;

    public static class SettingsPagerAdapt extends FragmentPagerAdapter {

        public SettingsPagerAdapt(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 gives MyFavorites; getCount keeps positions to 0 and 1.
            return position == 0 ? MySympathies.getInstance() : MyFavorites.getInstance();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "내 글" : "즐겨찾기";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        setBackActionBar(R.layout.actionbar_settings_activity, "설정");

        // Options reset the view and show the default photo while loading, scale exactly to the
        // view, and cache in memory and on disc. They are built before setMember, which uses them.
        memberProfilePhotoOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.profile_photo_default)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true).cacheOnDisc(true)
                .build();
        // setMember needs a signed-in member: app.member and its profile_photo map must be
        // non-null.
        setMember();

        findViewById(R.id.settings_btn_edit_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(SettingsActivity.this, EditProfileActivity.class), EDIT_PROFILE_ACTIVITY);
            }
        });

        ViewPager viewpager = (ViewPager) findViewById(R.id.settings_viewpager);
        viewpager.setAdapter(new SettingsPagerAdapt(getSupportFragmentManager()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDIT_PROFILE_ACTIVITY) {
            // The sign-out check comes first, so a null member closes the screen whatever
            // resultCode is, and setMember is never reached without a member.
            if (app.member == null) { // 로그아웃
                finish();
            } else if (resultCode == RESULT_FIRST_USER) { // 저장
                setMember();
            }
        }
    }

    private void setMember() {
        ((TextView) findViewById(R.id.settings_member_nickname)).setText((String) app.member.get("nickname"));
        String profilePhotoUrl = (String) ((Map) app.member.get("profile_photo")).get("url");
        // When url is null nothing is loaded, so the image view keeps what it showed before.
        if (profilePhotoUrl != null) { // 상대주소만 baseUrl을 붙여 보여준다 (EditProfileActivity와 같이)
            // Only http: and https: prefixes count as absolute; a relative url such as
            // /uploads/p.jpg becomes baseUrl followed by /uploads/p.jpg.
            String absoluteUrl = profilePhotoUrl.startsWith("http:") || profilePhotoUrl.startsWith("https:") ? profilePhotoUrl : app.baseUrl + profilePhotoUrl;
            imageLoader.displayImage(absoluteUrl, (ImageView) findViewById(R.id.settings_member_profile_photo), memberProfilePhotoOptions);
        }
    }
}
