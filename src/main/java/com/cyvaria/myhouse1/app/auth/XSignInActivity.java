/*
 * Posts an email and password to the sessions endpoint in a background task. On success it stores
 * the returned token and member map in app-wide state, saves login preferences and loads the
 * member's sympathy and favorite lists. A sign-up button opens SignUpActivity for a result, and
 * when that returns RESULT_OK for request code 0 this screen closes as well. The remember-me
 * checkbox decides whether the password is kept, and its state is saved for the sign-up screen to
 * read.
 */
package com.cyvaria.myhouse1.app.auth;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.model.Member;
import com.cyvaria.myhouse1.app.model.Result;
import com.cyvaria.myhouse1.base.activity.BaseFActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class XSignInActivity extends BaseFActivity {
	
	/**
	 * Held so anonymous listeners can refer to this activity.
	 */
	XSignInActivity activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_signin);
		
		activity = this;
		
		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayShowHomeEnabled(false);
		actionbar.setDisplayShowTitleEnabled(false);
		
		LayoutInflater inflater = LayoutInflater.from(this);        
        View customNav = inflater.inflate(R.layout.custom_actionbar, null);
        
        TextView title = (TextView) customNav.findViewById(R.id.cab_tv_title);
        title.setText("로그인");
        ImageButton cancel = (ImageButton) customNav.findViewById(R.id.cab_ib_left);
        cancel.setImageResource(R.drawable.header_icon_close);
        cancel.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
                        
        actionbar.setCustomView(customNav);
		actionbar.setDisplayShowCustomEnabled(true);
		
        Button btnSignIn = (Button) findViewById(R.id.signin_btn_signin);
		btnSignIn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				signIn();
			}
		});
		
		Button btnSignUp = (Button) findViewById(R.id.signin_btn_signup);
		btnSignUp.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(XSignInActivity.this, SignUpActivity.class);
                startActivityForResult(intent, 0);
			}
		});
	}
	
	/**
	 * Only RESULT_OK is handled, so a cancelled sign-up leaves this screen open. Request code 0
	 * matches the sign-up launch in onCreate.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(resultCode) {
        case RESULT_OK:
            if (requestCode == 0 && resultCode == RESULT_OK) {
                finish();
            }
            break;
        }
    }
	
	/**
	 * No field validation happens here: blank or malformed input is posted as typed and the server
	 * decides.
	 */
	protected void signIn() {
		new AsyncTask<String, Void, String>() {
			
			@Override
			protected String doInBackground(String... params) {				
				
				EditText emailTxt = (EditText) findViewById(R.id.signin_edt_id);
				EditText pwTxt = (EditText) findViewById(R.id.signin_edt_pw);
				String email = emailTxt.getText().toString();
				String pw = pwTxt.getText().toString();
				
				Member member = new Member();
				member.setEmail(email);
				member.setPassword(pw);
				
				RestTemplate restTemplate = new RestTemplate();
		    	GsonHttpMessageConverter gsonHttpMessageConverter = new GsonHttpMessageConverter();
		    	
		    	restTemplate.getMessageConverters().add(gsonHttpMessageConverter);
		    	
		    	// Same nested "member" body shape as registration, with only email and password
		    	// set.
		    	Map<String, Member> map = new HashMap<String, Member>();
		    	map.put("member", member);
		    	
		    	try {
		    		app.signIn = restTemplate.postForObject(app.baseUrl + "api/v1/sessions.json", map, Result.class);
		    	} catch (RestClientException e) {
		    		// Any RestClientException, including HTTP error statuses under the default
		    		// handler, clears the shared token.
		    		MyHouseApp.memberAuthToken = null;
		    		return "failure";
		    	}
		    	
		    	// Only a success value of exactly "true" signs in. Any other value clears the
		    	// token and leaves the screen open.
		    	if("true".equals(app.signIn.getSuccess())) {
	    			MyHouseApp.memberAuthToken = (String) app.signIn.getData().get("auth_token");
					app.member = (Map<String, Object>) app.signIn.getData().get("member");
					Intent result = new Intent();
					result.putExtra("success", "true");
		            setResult(RESULT_OK, result);
		    		
		    		setPrefString("member_email", member.getEmail());
		    		CheckBox auto = (CheckBox) findViewById(R.id.signin_chk_auto);
		    		// only the remember-me sign-in reads the password back, so it is kept only when that is asked for
		    		setPrefString("member_password", auto.isChecked() ? member.getPassword() : "");
		    		
		    		// Saved for SignUpActivity, which reads member_remember_me to decide whether
		    		// to keep a newly registered password.
		    		setPrefBoolean("member_remember_me", auto.isChecked());

		    		try {
		    			// Both list loads use the member id just stored above. Any exception
		    			// leaves an empty list instead, so a failed load does not undo the
		    			// sign-in.
		    			app.mySympathies = jParser.getListObject(app.baseUrl + "api/v1/posts?member_id=" + app.member.get("id"));
		    		} catch(Exception e) {
		    			app.mySympathies = new ArrayList();
		    		}
		    		try {
		    			app.myFavorites = jParser.getListObject(app.baseUrl + "api/v1/favorites?member_id=" + app.member.get("id"));
		    		} catch(Exception e) {
		    			app.myFavorites = new ArrayList();
		    		}
		    		
		    		finish();
		    	} else {
		    		MyHouseApp.memberAuthToken = null;
		    	}
		    	
				return "success";
			}
			
			@Override
			protected void onPostExecute(String success) {
			}
		}.execute(null, null, null);
	}
}
