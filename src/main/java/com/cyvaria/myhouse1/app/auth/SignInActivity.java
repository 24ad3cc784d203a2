/*
 * Shows the Kakao login screen with a terms checkbox, registers a session callback and tries to
 * reopen a cached session. When a session opens, it forwards the "type" extra to
 * KakaoSignupActivity if no member with a nickname is loaded, or opens the destination screen
 * directly. The callback is added in onCreate and removed in onDestroy.
 */
package com.cyvaria.myhouse1.app.auth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.usermgmt.LoginButton;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.log.Logger;
import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.main.TermsActivity;
import com.cyvaria.myhouse1.app.settings.SettingsActivity;
import com.cyvaria.myhouse1.app.sympathy.postwrite.PostWriteActivity;

public class SignInActivity extends Activity {

    // MyHouseApp 클래스 객체 변수 선언
    MyHouseApp app;

    /**
     * Context used inside the click listeners.
     */
    SignInActivity activity;

    private SessionCallback callback;
    private LoginButton loginButton;
    private ImageView closeButton;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Title Bar 제거
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_kakao_signin);

        this.activity = this;

        // MyHouseApp 객체 생성
        app = (MyHouseApp) getApplicationContext();

        // 닫기 버튼 이벤트 처리
        closeButton = (ImageView) findViewById(R.id.img_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 서비스 이용약관 체크박스
        final CheckBox chkTerms = (CheckBox) findViewById(R.id.chk_terms);
        // Checking the box opens TermsActivity. Unchecking it does nothing.
        chkTerms.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               if (chkTerms.isChecked()) {
                   startActivity(new Intent(activity, TermsActivity.class));
               }
           }
        });

        // 카카오 로그인 버튼 이벤트
        loginButton = (LoginButton) findViewById(R.id.btn_kakao);
        // Touching the login button first ticks an unticked box, which also opens the terms
        // screen. Returning false lets LoginButton still handle the touch.
        loginButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!chkTerms.isChecked()) {
                    chkTerms.performClick();
                }
                return false;
            }
        });

        callback = new SessionCallback();
        Session.getCurrentSession().addCallback(callback);
        // May open a cached session at once, which triggers onSessionOpened without any tap.
        Session.getCurrentSession().checkAndImplicitOpen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Session.getCurrentSession().removeCallback(callback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The button shows only while no session is open. Otherwise the callback is registered
        // again.
        if (Session.getCurrentSession().isClosed()) {
            loginButton.setVisibility(View.VISIBLE);
        } else {
            loginButton.setVisibility(View.GONE);
            Session.getCurrentSession().addCallback(callback);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only when the Kakao session consumed the result. For request code 5, result codes
        // 100 and 101 are copied to this activity's result before finishing.
        if (Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data)) {
            if (requestCode == 5) {
                if (resultCode == 100) {
                    this.setResult(100);
                } else if (resultCode == 101) {
                    this.setResult(101);
                }
            }
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private class SessionCallback implements ISessionCallback {
        @Override
        public void onSessionOpened() {
            SignInActivity.this.onSessionOpened();
        }
        @Override
        public void onSessionOpenFailed(KakaoException exception) {
            if (exception != null) {
                Logger.e(exception);
            }
            // Shows the button again so the user can retry.
            loginButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs a non-null "type" extra, the same one KakaoSignupActivity reads.
     */
    protected void onSessionOpened() {
        Bundle extras = getIntent().getExtras();
        String type = extras.getString("type");
        if (app.member == null || app.member.get("nickname") == null) {
            /* SignupActivity 페이지*/
            Intent intent = new Intent(SignInActivity.this, KakaoSignupActivity.class);
            intent.putExtra("type", type);
            startActivity(intent);
            SignInActivity.this.finish();
        } else {
            if (type.equals("PostWrite")) {
                startActivity(new Intent(SignInActivity.this, PostWriteActivity.class));
            } else if (type.equals("Settings")) {
                startActivity(new Intent(SignInActivity.this, SettingsActivity.class));
            }
            finish();
        }
    }

    protected void setBackground(Drawable drawable) {
        View layout = findViewById(android.R.id.content);
        // View.setBackground exists only from Jelly Bean on, so older versions use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            layout.setBackground(drawable);
        } else {
            layout.setBackgroundDrawable(drawable);
        }
    }

}
