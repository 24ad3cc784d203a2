/*
 * A launch screen that loads startup data from the server on a background thread into fields of
 * the shared application object, then picks the next screen on the main thread. checkVer fetches
 * the data, compares the server's app version with the installed one and sends a message whose
 * arg1 is 0 (update needed), 1 (go on) or 2 (no app info). SplashHandler reads that code: it
 * routes incoming link URIs or the full-size ad to the next activity, shows an error toast, or
 * opens the update dialog. The other methods send member sign-up, registration and update requests
 * that use the device phone number and the push token.
 */
package com.cyvaria.myhouse1.app.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.advertise.AdvertiseActivity;
import com.cyvaria.myhouse1.app.model.Member;
import com.cyvaria.myhouse1.app.model.Result;
import com.cyvaria.myhouse1.app.net.MemberServiceImp;
import com.cyvaria.myhouse1.app.util.JSONParser;
import com.cyvaria.myhouse1.base.activity.BaseFActivity;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.util.TypeUtil;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class SplashActivity extends BaseFActivity {

	public static final String EXTRA_MESSAGE = "message";
	/**
	 * Request code handed to the Play services error dialog so its result can be matched later.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private static final String TAG = "debug";
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_APP_VERSION = "appVersion";

	/**
	 * Static so the static SplashHandler can read app.adFullsize without an activity reference.
	 */
	static MyHouseApp app;
	RelativeLayout progressLayout;
	SharedPreferences prefs;
	SplashHandler handler;
	SplashActivity activity;
	String regid;
	JSONParser jParser;
	String SENDER_ID = "YOUR_SENDER_ID";
	AtomicInteger msgId = new AtomicInteger();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		app = getMyHouseApp();
		activity = this;
 		regid = app.gcmID;
		Log.d(TAG, "Splash token loaded");
	    progressLayout = (RelativeLayout) findViewById(R.id.progressLayout);
		jParser = new JSONParser();
		// Created before checkVer because the background runnable posts its result code to this
		// handler.
		handler = new SplashHandler(this);
		checkVer();
	}

	private void registerPushToken() {
		// Builds a member whose email is the phone number plus a fixed domain and whose password
		// is the phone number itself, then creates it on the server; on success the startup check
		// runs again.
		TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A leading "+82" becomes "0", so "+821012345678" becomes "01012345678" before formatting,
		// and any dashes the formatting adds are stripped.
		String phone = PhoneNumberUtils.formatNumber(tMgr.getLine1Number().replace("+82", "0")).replace("-", "");
		String email = phone + "@mail.com";
		String token = app.gcmID;
	   	Member member = new Member();
	   	member.setEmail(email);
	   	member.setPassword(phone);
	   	member.setPush_token(token);
		MemberServiceImp ms = new MemberServiceImp(this);
		ms.create(member, new BaseAHttpResHandler(Result.class) {
			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				checkVer();
			}
			/**
			 * This method is called when request is fail
			 * Override this method with Error callback handler
			 */
			@Override
			public void onFailure(Throwable error) {
				super.onFailure(error);
				Log.e("member_api", "onFailure : " + error.toString());
			}
		});
	}
    private void signUp() {
        // Registration runs off the main thread because RestTemplate blocks; the result string is
        // "success", "fail", or null when any exception is thrown.
        AsyncTask<String,  Void, String> task = new AsyncTask<String, Void, String>() {

        	@Override
    		protected String doInBackground(String... params) {
        		String result = null;
        		try {
            		TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            		String phone_number = PhoneNumberUtils.formatNumber(tMgr.getLine1Number().replace("+82", "0")).replace("-", "");
            		String user_email = getPhoneNumber() + "@mail.com";
    	          	String push_token = app.gcmID;

    	           	Member member = new Member();
    	           	member.setEmail(user_email);
    	           	member.setPhone(phone_number);
    	           	member.setPassword(phone_number);
    	           	member.setPush_token(push_token);
        	    	
            		Map<String, Object> param = new HashMap<String, Object>();
            		param.put("member", member);
            		RestTemplate restTemplate = new RestTemplate();
            		GsonHttpMessageConverter converter = new GsonHttpMessageConverter();
            		restTemplate.getMessageConverters().add(converter);
            		// Posts to the HTTPS base URL, unlike the data fetches, which use baseUrl.
            		app.signUp = restTemplate.postForObject(app.httpsUrl+ "api/v1/registrations.json", param, Result.class);
        	    	
            		if ("true".equals(app.signUp.getSuccess())) {
            			app.memberAuthToken = (String) app.signUp.getData().get("auth_token");
            			app.member = (Map<String, Object>) app.signUp.getData().get("member");
            			setPrefString("member_email", member.getEmail());
            			// The password is stored only when the remember-me preference is set;
            			// otherwise an empty string overwrites any saved one.
            			setPrefString("member_password", getPrefBoolean("member_remember_me") ? member.getPassword() : "");
            			result = "success";
            		} else {
            			app.memberAuthToken = null;
            			result =  "fail";
            		}
                } catch (Exception e) {
                	;
                }
                return result;
            }
            @Override
            protected void onPostExecute(String result) {
            	// Any result other than "success", including the null from an exception, shows the
            	// failure toast; success starts the member's sympathy and favorite lists empty.
            	if ("success".equals(result)) {
            		app.mySympathies = new ArrayList<Map<String, Object>>();
            		app.myFavorites = new ArrayList<Map<String, Object>>();
            	} else {
    				Toast.makeText(activity, "회원가입에 실패하였습니다.", Toast.LENGTH_SHORT).show();
            	}
            }
            // Returns false as soon as one entry is blank after trimming, true for an empty array.
            private boolean checkEmpty(String[] s) {
            	for (String t : s) {
            		if (t.trim().length() == 0) {
            			return false;
            		}
            	}
            	return true;
            }
            private boolean checkEmail(String s) {
            	return true;
            }
            private boolean checkPw(String a, String b) {
            	return true;
            }
        };
        task.execute(null, null, null);
    }    
    private void checkVer() {
	    // The fetch and the version check run on the AsyncTask pool; only the Message crosses back
	    // to the UI thread through the handler.
	    AsyncTask.execute(new Runnable() {
	        @Override
	        public void run() {
	        	loadData();
	        	Message msg = Message.obtain();
	        	// A null appInfo means the server could not be read, so the handler shows the
	        	// connection error instead of comparing versions.
	        	if (app.appInfo == null) {
	        		msg.arg1 = 2;
	        	} else if (isUpdated()) {
		    		msg.arg1 = 0;
	        	} else {
	        		msg.arg1 = 1;
	        	}
	    		handler.sendMessage(msg);
	        }
	        private void loadData() {
	           	// All fetches share one try block, so an exception stops the remaining assignments
	           	// and those fields keep whatever values they held before.
	           	try {
					app.appInfo = 
						jParser.getMapString(app.baseUrl + "api/v1/app_infos/");
					app.adFullsize = 
							jParser.getMapString(app.baseUrl + "api/v1/advertises/fullsize/");
					app.estimateStatus = 
						jParser.getMapObject(app.baseUrl + "api/v1/houses/status");
					app.examples =
						jParser.getListObject(app.baseUrl + "api/v1/examples/?page=1&state_id=0");
					app.stores =
						jParser.getListObject(app.baseUrl + "api/v1/stores/");
					app.banners =
						jParser.getListObject(app.baseUrl + "api/v1/banners");
					app.emoticons =
							jParser.getListObject(app.baseUrl + "api/v1/emoticons");
					app.stories = 
						jParser.getListObject(app.baseUrl + "api/v1/stories");
					app.posts = 
							jParser.getListObject(app.baseUrl + "api/v1/posts");
					app.notices = 
							jParser.getListObject(app.baseUrl + "api/v1/notices");
					regid = app.gcmID;
					Log.d(TAG, "Splash token loaded");
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
	    });    	
    }	    	
	/**
	 * Same normalization as in registerPushToken; throws if the telephony service reports no line
	 * number.
	 */
	private String getPhoneNumber() {
		TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return PhoneNumberUtils.formatNumber(tMgr.getLine1Number().replace("+82", "0")).replace("-", "");
	}
    private void checkVerx() {
	    // Variant of checkVer that also loads the houses and contracts tied to the push token and,
	    // when remember-me is set, signs in with the saved credentials.
	    AsyncTask.execute(new Runnable() {
	        @Override
	        public void run() {
	        	loadData();
	        	Message msg = Message.obtain();
	        	if (app.appInfo == null) {
	        		msg.arg1 = 2;
	        	} else if (isUpdated()) {
		    		msg.arg1 = 0;
	        	} else {
	        		msg.arg1 = 1;
	        	}
	    		handler.sendMessage(msg);
	        }
	        private void loadData() {
	           	try {
					app.appInfo = 
						jParser.getMapString(app.baseUrl + "api/v1/app_infos/");
					app.adFullsize = 
							jParser.getMapString(app.baseUrl + "api/v1/advertises/fullsize/");
					app.estimateStatus = 
						jParser.getMapObject(app.baseUrl + "api/v1/houses/status");
					app.examples =
						jParser.getListObject(app.baseUrl + "api/v1/examples/?page=1&state_id=0");
					app.myHouses =
						jParser.getListObject(app.baseUrl + "api/v1/houses?push_token=" + app.gcmID);
					app.myContracts =
							jParser.getListObject(app.baseUrl + "api/v1/contracts?push_token=" + app.gcmID);
					app.banners =
						jParser.getListObject(app.baseUrl + "api/v1/banners");
					app.emoticons =
						jParser.getListObject(app.baseUrl + "api/v1/emoticons");
					app.posts = 
							jParser.getListObject(app.baseUrl + "api/v1/posts");
					app.notices = 
							jParser.getListObject(app.baseUrl + "api/v1/notices");
					
					if (getPrefBoolean("member_remember_me")) {
						String email = getPrefString("member_email");
						String password = getPrefString("member_password");
						String authToken = getPrefString("member_auth_token");
						Member member = new Member();
					   	member.setEmail(email);
					   	member.setPassword(password);
					   	Map<String, Object> param = new HashMap<String, Object>();
					   	param.put("member", member);
			    		RestTemplate restTemplate = new RestTemplate();
			    		GsonHttpMessageConverter converter = new GsonHttpMessageConverter();
			    		restTemplate.getMessageConverters().add(converter);
			    		 // Sign-in posts to the plain base URL; on success the member's id is used
			    		 // to load their posts and favorites.
			    		 app.signIn = restTemplate.postForObject(app.baseUrl + "api/v1/sessions.json", param, Result.class);
			    		if ("true".equals(app.signIn.getSuccess())) {
	            			app.memberAuthToken = (String) app.signIn.getData().get("auth_token");
	            			app.member = (Map<String, Object>) app.signIn.getData().get("member");
							app.mySympathies = 
									jParser.getListObject(app.baseUrl + "api/v1/posts?member_id=" + app.member.get("id"));
							app.myFavorites =
								jParser.getListObject(app.baseUrl + "api/v1/favorites?member_id=" + app.member.get("id"));
		            	}
					}
	            } catch (Exception e) {
					// Exceptions here are dropped silently, so a failed sign-in or fetch leaves
					// the related fields unchanged.
					;
				}
	        }
	    });    	
    }	    	
	/**
	 * Compares the installed versionName with the server's "version" field as major, minor, patch
	 * integers and returns true only when the server's is strictly newer. Both strings need at
	 * least three dot-separated numeric parts or parsing throws.
	 */
	private boolean isUpdated() {
    	PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Installed Version
		String version = pi.versionName;
		Integer vMajor = Integer.parseInt(version.split("\\.")[0]);
		Integer vMinor = Integer.parseInt(version.split("\\.")[1]);
		Integer vTiny = Integer.parseInt(version.split("\\.")[2]);
    	String newVersion = app.appInfo.get("version");
		Integer nvMajor = Integer.parseInt(newVersion.split("\\.")[0]);
		Integer nvMinor = Integer.parseInt(newVersion.split("\\.")[1]);
		Integer nvTiny = Integer.parseInt(newVersion.split("\\.")[2]);
		
        // Example: installed "1.2.3", server "1.3.0": majors tie, 3 > 2 for the minor, so true;
        // equal versions fall through to false.
        if (nvMajor > vMajor) {
    		return true;
    	} else if (nvMajor < vMajor) {
    		return false;
    	} else if (nvMinor > vMinor) {
    		return true;
    	} else if (nvMinor < vMinor) {
    		return false;
    	} else if (nvTiny > vTiny) {
    		return true;
    	} else return false;
	}
    /**
     * Either button ends the splash: the positive one opens the app's store listing first, the
     * negative one just dismisses.
     */
    private void displayDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("안내")
        .setMessage("새 버전이 출시되었습니다. 업데이트한 후 이용해 주세요.")
        .setPositiveButton("업데이트", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface,
					int which) {
				Intent goMarket = new Intent(Intent.ACTION_VIEW, 
				  Uri.parse("market://details?id=com.cyvaria.myhouse1"));
				startActivity(goMarket);
				finish();
			}
		})
        .setNegativeButton("닫기", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface,
					int which) {
				dialogInterface.dismiss();
				finish();
			}
		})
        .show();    	
    }
    
	/**
	 * Holds the activity weakly so that queued messages do not keep a finished activity in memory.
	 */
	private static class SplashHandler extends Handler {
		private final WeakReference<SplashActivity> mActivity;

		public SplashHandler(SplashActivity activity) {
			mActivity = new WeakReference<SplashActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SplashActivity activity = mActivity.get();
		    Bundle bundle = activity.getIntent().getExtras();
			if (bundle != null) {
				for(String key: bundle.keySet())
				{
				}
			}
			Uri data = activity.getIntent().getData();
			// Code 1: the splash finishes first, then exactly one next screen is chosen from the
			// launching intent's data URI.
			if (msg.arg1 == 1) {
				activity.finish();
				// For the two link hosts, at least one path segment is needed to open
				// MainActivity; with more than two, segment 1 becomes "type" and segment 2 "id",
				// so "/x/posts/42" gives type "posts" and id "42".
				if (data != null && (data.getHost().contentEquals("deeplink.example") || data.getHost().contentEquals("sharelink.example"))) {
					List<String> params = data.getPathSegments();
					if (params.size() > 0) {
						for (String p : params) {
						}
						Intent intent = new Intent(activity, MainActivity.class);
						if (params.size() > 2) {
							intent.putExtra("type", params.get(1));
							intent.putExtra("id", params.get(2));
						}
						activity.startActivity(intent);
					}
				} else if (data != null && data.getScheme() != null && data.getScheme().contains("kakao")) {
					if (data.getQueryParameter("type") == null || data.getQueryParameter("type").isEmpty()) {
						activity.startActivity(new Intent(activity, MainActivity.class));
					} else if (data.getQueryParameter("type").contentEquals("posts")) {
						Intent intent = new Intent(activity, MainActivity.class);
						if (data.getQueryParameter("id") != null) {
							intent.putExtra("type", data.getQueryParameter("type").toString());
							intent.putExtra("id", data.getQueryParameter("id").toString());
						}
						activity.startActivity(intent);
					} else if (data.getQueryParameter("type").contentEquals("stories")) {
						Intent intent = new Intent(activity, MainActivity.class);
						if (data.getQueryParameter("id") != null) {
							intent.putExtra("type", data.getQueryParameter("type").toString());
							intent.putExtra("id", data.getQueryParameter("id").toString());
						}
						activity.startActivity(intent);
					}
				} else if (app.adFullsize != null) {
					Intent intent = new Intent(activity, AdvertiseActivity.class);
					activity.startActivity(intent);
				} else {
					activity.startActivity(new Intent(activity, MainActivity.class));
				}
			} else if (msg.arg1 == 2) {
				Toast.makeText(activity, "서버에 연결할 수 없습니다. 잠시 후 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
				activity.finish();
			} else {
				// Any other code, which checkVer sends as 0 when a newer version exists, asks the
				// user to update.
				activity.displayDialog();
			}
			super.handleMessage(msg);
		}
	}    
    /**
     * Sends the current phone number and push token of the signed-in member
     * to the server.
     */
    protected void updateRegistrationId() {
    	Log.d(TAG, "updateRegistrationId() executed");
    	String phone = getPhoneNumber();
		String token = app.gcmID;
    	// Needs app.member to hold an "id" from a prior sign-in or sign-up; the id tells the
    	// server which record receives the new phone and token.
    	int member_id = TypeUtil.toInt(app.member.get("id"));
	   	Member member = new Member();
    	member.setId(member_id);
    	member.setPhone(phone);
    	member.setPush_token(token);
    	MemberServiceImp ms = new MemberServiceImp(this);
		try {
			ms.update(member, new BaseAHttpResHandler(Result.class) {
			     @Override
			     public void onSuccess(Object result) {
			                      super.onSuccess(result);
			                     }

			     /**
			      * This method is called when request is fail
			      * Override this method with Error callback handler
			      */
			     @Override
			     public void onFailure(Throwable error) {
			                      super.onFailure(error);
			                      Log.e("member_api", "onFailure : " + error.toString());
			                     }
			});
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    }
    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            // False both when a recovery dialog is shown and when the device is unsupported, in
            // which case the activity also finishes.
            return false;
        }
        return true;
    }
}
