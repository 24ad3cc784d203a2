/*
 * Collects sign-up details, runs a two-step SMS phone check, validates the form and posts a new
 * member to the registrations endpoint. First reqAuthNum asks for a code and stores the server's
 * sms_auth_id. Then reqAuth sends that id back with the typed code and sets the authenticated flag
 * from the reply. signUp reads that flag, with the form fields, in a background task, so
 * verification must have succeeded before registration can pass. On success the returned token and
 * member map replace the app-wide session state and the activity finishes with RESULT_OK. A member
 * already held in app state with auth_from "2" gets a prefilled form with the password, code and
 * terms controls hidden.
 */
package com.cyvaria.myhouse1.app.auth;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.main.TermsActivity;
import com.cyvaria.myhouse1.app.model.Member;
import com.cyvaria.myhouse1.app.model.Result;
import com.cyvaria.myhouse1.app.model.SmsAuth;
import com.cyvaria.myhouse1.app.net.SmsAuthServiceImp;
import com.cyvaria.myhouse1.base.activity.BaseFActivity;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.util.TypeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class SignUpActivity extends BaseFActivity {

    /**
     * Lets anonymous listeners and async callbacks pass this activity as the Context for Intents
     * and Toasts.
     */
    private SignUpActivity activity;

    /**
     * Written by the SMS verification callbacks: true only after the server reports success, and
     * reset to false by a later refusal. signUp returns not_authenticated while it is false.
     */
    private boolean authenticated;
    /**
     * Null until a request callback stores the id from the server's reply. reqAuth sends it back
     * so the server can match the code, and every success callback overwrites it with the id in
     * the response.
     */
    private Integer sms_auth_id;    // SmsAuth Id.

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        activity = this;

        setActionBar();

        final EditText my = (EditText) findViewById(R.id.signup_edt_my);

        final EditText email = (EditText) findViewById(R.id.signup_edt_email);
        final EditText pw = (EditText) findViewById(R.id.signup_edt_pw);
        final EditText cpw = (EditText) findViewById(R.id.signup_edt_cpw);
        final EditText nickname = (EditText) findViewById(R.id.signup_edt_nickname);

        final EditText phone = (EditText) findViewById(R.id.signup_edt_phone);
        final EditText key = (EditText) findViewById(R.id.signup_edt_key);

        final Button reqAuthNum = (Button) findViewById(R.id.signup_btn_phone);
        reqAuthNum.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                reqAuthNum();
            }
        });
        final Button reqAuth = (Button) findViewById(R.id.signup_btn_key);
        reqAuth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                reqAuth();
            }
        });

        final CheckBox terms = (CheckBox) findViewById(R.id.signup_chk_terms);
        terms.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, TermsActivity.class);
                startActivity(intent);
            }
        });

        final Button signUpBtn = (Button) findViewById(R.id.signup_btn_signup);
        signUpBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signUp();
            }
        });

        // Prefill path: only runs when app-wide member data exists and its auth_from is the string
        // "2". Stored nickname, email and phone fill the form, and the controls for password, SMS
        // code and terms are removed from layout.
        if (app.member != null && "2".equals(app.member.get("auth_from"))) {
            // Fills the provider field with a fixed label instead of user input.
            my.setText("카카오");
            nickname.setText((String) app.member.get("nickname"));
            email.setText((String) app.member.get("email"));
            phone.setText((String) app.member.get("phone"));

            pw.setVisibility(View.GONE);
            cpw.setVisibility(View.GONE);
            phone.setEnabled(false); // 휴대폰번호는 수정할 수 없음
            key.setVisibility(View.GONE);
            reqAuthNum.setVisibility(View.GONE);
            reqAuth.setVisibility(View.GONE);
            terms.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the default action bar with the shared custom layout. The title text is set here,
     * and the left button becomes a close icon that only finishes the activity with no result set.
     */
    private void setActionBar() {
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = LayoutInflater.from(this);
        View customNav = inflater.inflate(R.layout.custom_actionbar, null);

        TextView title = (TextView) customNav.findViewById(R.id.cab_tv_title);
        title.setText("회원가입");

        ImageButton cancel = (ImageButton) customNav.findViewById(R.id.cab_ib_left);
        cancel.setImageResource(R.drawable.header_icon_close);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        actionbar.setCustomView(customNav);
        actionbar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Step one of the phone check: posts the typed phone number, unformatted and unchecked, as a
     * new SmsAuth record.
     */
    protected void reqAuthNum() {
        EditText phone = (EditText) findViewById(R.id.signup_edt_phone);
        String tel = phone.getText().toString();

        SmsAuth smsAuth = new SmsAuth();
        smsAuth.setPhone(tel);
        SmsAuthServiceImp smsAuthSvcImp = new SmsAuthServiceImp(this);
        smsAuthSvcImp.create(smsAuth, new BaseAHttpResHandler(Result.class) {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);
                // The id is stored before success is checked, so a refused request still
                // overwrites sms_auth_id with whatever the response data holds.
                sms_auth_id = TypeUtil.toInt(((Result) response).getData().get("sms_auth_id"));
                Log.e("authlog", "post svc onSuccess : " + sms_auth_id);
                // success arrives as a string and must equal "true" exactly. Any other value,
                // including null, shows the server's info text instead.
                if("true".equals(((Result) response).getSuccess())) {
                    Toast.makeText(activity, "인증번호가 발송되었습니다.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, ((Result) response).getInfo(), Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                // Transport failures are only logged: no toast is shown and sms_auth_id keeps its
                // previous value.
                Log.e("authlog", "onFailure : " + error.toString());
            }
        });
    }

    /**
     * Step two: sends the stored sms_auth_id together with the phone and the typed code as an
     * update. If no request step has succeeded yet, the id set on the record is null. The reply
     * decides the authenticated flag that signUp checks.
     */
    protected void reqAuth() {
        final EditText phone = (EditText) findViewById(R.id.signup_edt_phone);
        final EditText key = (EditText) findViewById(R.id.signup_edt_key);
        String tel = phone.getText().toString();
        String number = key.getText().toString();


        SmsAuth smsAuth = new SmsAuth();
        smsAuth.setId(sms_auth_id);
        smsAuth.setPhone(tel);
        smsAuth.setNumber(number);
        SmsAuthServiceImp smsAuthSvcImp = new SmsAuthServiceImp(this);
        smsAuthSvcImp.update(smsAuth, new BaseAHttpResHandler(Result.class) {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);
                sms_auth_id = TypeUtil.toInt(((Result) response).getData().get("sms_auth_id"));
                Log.e("authlog", "post svc onSuccess : " + sms_auth_id);
                // A refusal clears authenticated even if an earlier attempt had succeeded, so the
                // most recent server answer is what signUp sees.
                if("true".equals(((Result) response).getSuccess())) {
                    Toast.makeText(activity, "인증이 완료되었습니다.", Toast.LENGTH_SHORT).show();
                    authenticated = true;
                } else {
                    Toast.makeText(activity, ((Result) response).getInfo(), Toast.LENGTH_SHORT).show();
                    authenticated = false;
                }
            }
            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                // On transport failure authenticated is left unchanged.
                Log.e("authlog", "onFailure : " + error.toString());
            }
        });
    }

    protected void signUpx() {
        EditText my = (EditText) findViewById(R.id.signup_edt_my);
        EditText email = (EditText) findViewById(R.id.signup_edt_email);
        EditText pw = (EditText) findViewById(R.id.signup_edt_pw);
        EditText phone = (EditText) findViewById(R.id.signup_edt_phone);
        EditText key = (EditText) findViewById(R.id.signup_edt_key);

        String authFrom = my.getText().toString();
        String Email = email.getText().toString();
        String Password = pw.getText().toString();
        String authSms = key.getText().toString();

        Member member = new Member();
        member.setAuth_from(authFrom);
        member.setEmail(Email);
        member.setPassword(Password);
        member.setIs_authenticated(authSms);

        SmsAuthServiceImp smsAuthSvcImp = new SmsAuthServiceImp(this);
        smsAuthSvcImp.create(member, new BaseAHttpResHandler(Result.class) {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);
                sms_auth_id = TypeUtil.toInt(((Result) response).getData().get("sms_auth_id"));
                Log.e("authlog", "post svc onSuccess : " + sms_auth_id);

                if("true".equals(((Result) response).getSuccess())) {
                    Toast.makeText(activity, "인증이 완료되었습니다.", Toast.LENGTH_SHORT).show();
                    authenticated = true;               // flag 설정
                } else {
                    Toast.makeText(activity, ((Result) response).getInfo(), Toast.LENGTH_SHORT).show();
                    authenticated = false;
                }
            }
            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                Log.e("authlog", "onFailure : " + error.toString());
            }
        });
    }

    /**
     * Runs validation and the registration POST in an AsyncTask so the network call stays off the
     * main thread. doInBackground returns a status string that onPostExecute maps to a toast.
     */
    private void signUp() {
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {

                EditText my = (EditText) findViewById(R.id.signup_edt_my);

                EditText email = (EditText) findViewById(R.id.signup_edt_email);
                EditText pw = (EditText) findViewById(R.id.signup_edt_pw);
                EditText cpw = (EditText) findViewById(R.id.signup_edt_cpw);
                EditText nickname = (EditText) findViewById(R.id.signup_edt_nickname);

                EditText phone = (EditText) findViewById(R.id.signup_edt_phone);
                EditText key = (EditText) findViewById(R.id.signup_edt_key);

                CheckBox termsChk = (CheckBox) findViewById(R.id.signup_chk_terms);


                String authFrom = my.getText().toString();
                String Email = email.getText().toString();
                String Password = pw.getText().toString();
                String cPassword = cpw.getText().toString();
                String Nickname = nickname.getText().toString();

                String Phone = phone.getText().toString();
                String authSMS = key.getText().toString();

                boolean agreed = termsChk.isChecked();

                // Checks run in this order and the first failure decides the status. For example,
                // a blank nickname returns not_filled even when the email is also malformed, and a
                // correct form with an unverified phone returns not_authenticated before the terms
                // box is looked at.
                if(!checkEmpty(new String[]{Email, Password, cPassword, Nickname, Phone, authSMS}))
                    return "not_filled";
                if(!checkEmail(Email))
                    return "wrong_pattern";
                if(!checkPw(Password, cPassword))
                    return "not_equals";
                if(authenticated == false)
                    return "not_authenticated";
                if(agreed == false)
                    return "not_agreed";

                Member member1 = new Member();

                member1.setAuth_from(authFrom);
                member1.setEmail(Email);
                member1.setPassword(Password);

                member1.setNickname(Nickname);
                member1.setPhone(Phone);
                // String.valueOf yields "true" or "false". The check above has already turned away
                // the false case.
                member1.setIs_authenticated(String.valueOf(authenticated));


                RestTemplate restTemplate = new RestTemplate();
                GsonHttpMessageConverter gsonHttpMessageConverter = new GsonHttpMessageConverter();

                // Adds Gson as a JSON converter so the request map is written as JSON and the
                // reply is read into Result.
                restTemplate.getMessageConverters().add(gsonHttpMessageConverter);

                // Wraps the body as a single "member" key holding the Member, the nested shape
                // posted to the registrations endpoint.
                Map<String, Member> map = new HashMap<String, Member>();
                map.put("member", member1);

                try {
                    // Under RestTemplate's default error handler, HTTP error statuses also throw
                    // RestClientException. Every such case clears the shared token and reports
                    // failure.
                    app.signUp = restTemplate.postForObject(app.baseUrl + "api/v1/registrations.json", map, Result.class);
                } catch (RestClientException e) {
                    MyHouseApp.memberAuthToken = null;
                    return "failure";
                }

                // Only a success value of exactly "true" counts. The token and member map from
                // data replace the app-wide session, so the new user is signed in without a
                // separate login.
                if ("true".equals(app.signUp.getSuccess())) {

                    MyHouseApp.memberAuthToken = (String) app.signUp.getData().get("auth_token");
                    // 회원가입 후 바로 로그인
                    app.member = (Map<String, Object>) app.signUp.getData().get("member");
                    Intent result = new Intent();
                    result.putExtra("success", "true");
                    setResult(RESULT_OK, result);
                    // The email is always saved. The password is kept only if the remember-me
                    // preference stored by the sign-in screen is true; otherwise an empty string
                    // overwrites any saved one.
                    setPrefString("member_email", member1.getEmail());
                    setPrefString("member_password", getPrefBoolean("member_remember_me") ? member1.getPassword() : "");

                } else {
                    MyHouseApp.memberAuthToken = null;
                    return "failure";
                }
                return "success";
            }

            private boolean checkEmail(String email) {
                return Patterns.EMAIL_ADDRESS.matcher(email).matches();
            }

            // Exact, case-sensitive comparison of the two password entries.
            private boolean checkPw(String pw, String cpw) {
                return pw.equals(cpw);
            }

            // trim() makes whitespace-only input count as empty. The first empty entry returns
            // false.
            private boolean checkEmpty(String[] strs) {
                for(String str : strs) {
                    if(str.trim().length() == 0)
                        return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(String status) {
                // Runs on the main thread. Success starts the new member with empty sympathy and
                // favorite lists and finishes with RESULT_OK, which the sign-in screen also uses
                // to close itself. not_filled, wrong_pattern, not_equals and failure all fall
                // through to the generic failure toast.
                if("success".equals(status)) {
                    Toast.makeText(activity, "회원가입이 완료되었습니다.", Toast.LENGTH_SHORT).show();
                    app.mySympathies = new ArrayList();
                    app.myFavorites = new ArrayList();
                    setResult(RESULT_OK);
                    finish();
                }
                else if("not_authenticated".equals(status))
                    Toast.makeText(activity, "인증을 완료해 주세요.", Toast.LENGTH_SHORT).show();
                else if("not_agreed".equals(status))
                    Toast.makeText(activity, "동의해 주세요.", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(activity, "회원가입에 실패하였습니다.", Toast.LENGTH_SHORT).show();
            }
        }.execute(null, null, null);
    }

}
