/*
 * Completes a Kakao login by reading the Kakao profile and the device phone number, then signing
 * that number in to the app server, registering it when sign-in fails, or updating fields the
 * stored member lacks. requestMe fills the shared app.snsMember map, and signIn, signUp and
 * updateMember read it while writing app.member, app.memberAuthToken and the sympathy and favorite
 * lists on the application object. Control runs from requestMe to either a photo download followed
 * by updateMember, or to signIn, which leads on to updateMember, signUp or redirectMainActivity.
 * Network steps run in AsyncTasks whose onPostExecute starts the next step on the main thread.
 */
package com.cyvaria.myhouse1.app.auth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;
import com.kakao.usermgmt.response.MeV2Response;
import com.kakao.usermgmt.response.model.Profile;
import com.kakao.util.helper.log.Logger;
import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.app.model.Member;
import com.cyvaria.myhouse1.app.net.MemberServiceImp;
import com.cyvaria.myhouse1.app.settings.SettingsActivity;
import com.cyvaria.myhouse1.app.sympathy.postwrite.PostWriteActivity;
import com.cyvaria.myhouse1.app.util.JSONParser;
import com.cyvaria.myhouse1.base.activity.BaseFActivity;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.util.TypeUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class KakaoSignupActivity extends BaseFActivity {

    // MyHousApp 클래스 객체 변수 선언
    MyHouseApp app;
    /**
     * Used only from signIn's background thread to fetch the member's post and favorite lists.
     */
    JSONParser jParser;

    /**
     * Context used by the anonymous callbacks for the Toast and the AlertDialog.
     */
    KakaoSignupActivity activity;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Title Bar 제거
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getSupportActionBar().setTitle("");

        app = (MyHouseApp) getApplicationContext();
        activity = this;
        jParser = new JSONParser();

        // No content view is set, so the user sees this activity only through toasts or the
        // permission dialog while the chain runs.
        requestMe();
    }

    /**
     * Needs a non-null "type" extra. "PostWrite" opens PostWriteActivity and "Settings" opens
     * SettingsActivity. Any other value simply finishes the activity.
     */
    protected void redirectMainActivity() {
        Bundle extras = getIntent().getExtras();
        String type = extras.getString("type");
        if (type.equals("PostWrite")) {
            startActivity(new Intent(KakaoSignupActivity.this, PostWriteActivity.class));
        } else if (type.equals("Settings")) {
            startActivity(new Intent(KakaoSignupActivity.this, SettingsActivity.class));
        }
        finish();
    }

    /**
     * Reached when Kakao reports a failure or a closed session, so the user can log in again.
     */
    protected void redirectLoginActivity() {
        final Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
        this.finish();
    }

    private void requestMe() {
        final String phone = getPhoneNumber();
        // With no number the chain stops here. If permission was missing, the dialog from
        // getPhoneNumber finishes the activity when it is dismissed.
        if (null == phone) { return; }
        // Asks Kakao for the current user. The result arrives in the callbacks below, on the main
        // thread.
        UserManagement.getInstance().me(new MeV2ResponseCallback() {
            @Override
            public void onFailure(ErrorResult errorResult) {
                Logger.d("failed to get user info. msg=" + errorResult);
                redirectLoginActivity();
            }

            @Override
            public void onSessionClosed(ErrorResult errorResult) {
                redirectLoginActivity();
            }

            @Override
            public void onSuccess(MeV2Response response) {
                Profile profile = response.getKakaoAccount().getProfile();
                // A nickname of "undefined" is treated as an account without a registered profile,
                // so the flow ends with a toast and nothing is sent to the server.
                if (profile.getNickname().equals("undefined")) {
                    Toast.makeText(activity, "등록되지 않은 카카오계정입니다.\r\n카카오톡의 '더보기-설정-카카오계정'에서 계정 등록을 완료해주세요.", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // A fresh map replaces any earlier SNS data. signIn, signUp and updateMember
                    // all read the keys stored here.
                    app.snsMember = new HashMap<String, Object>();
                    app.snsMember.put("auth_id", response.getId());
                    // This fixed auth_from value is sent unchanged by both updateMember and
                    // signUp.
                    app.snsMember.put("auth_from", "2");
                    app.snsMember.put("nickname", profile.getNickname());
                    app.snsMember.put("profileImage", profile.getProfileImageUrl());
                    app.snsMember.put("phone", phone);
                    /*
                     * 회원 조회 및 가입 처리
                     */
                    String snsProfileImage = (String) app.snsMember.get("profileImage");
                    // app.member is set only if a member was loaded earlier in this process. It
                    // must carry a "profile_photo" map for the lookup below.
                    if (app.member != null) {
                        Map<String, String> profilePhoto = (Map<String, String>) app.member.get("profile_photo");
                        String thumbnailImage = profilePhoto.get("url");
                        // The photo is downloaded only when Kakao has an image and the stored
                        // member has none. That path goes straight to updateMember and skips
                        // signIn.
                        if (snsProfileImage != null && thumbnailImage == null) {
                            // DB에 등록된 회원의 섬네일이 없지만 카카오톡에는 등록되어 있을 경우 : 업데이트
                            String localImage = "tmp_kakao_pi." + snsProfileImage.replaceAll(".*\\.", "");
                            download(snsProfileImage, localImage);
                        } else {
                            signIn();
                        }
                    } else {
                        signIn();
                    }
                }
            }

            /** 파일 다운로드 작업을 실행하는 함수입니다. */
            public void download(String address, String localFileName)  {
                Log.d("debug", "download() executed.");
                // This local class captures address and localFileName from the enclosing method,
                // so execute needs no parameters.
                class DownloadFilesTask extends AsyncTask<String, Void, String> {

                    protected String doInBackground(String... params) {
                        InputStream input = null;
                        OutputStream output = null;
                        // The status stays "fail" unless the whole copy loop completes without an
                        // exception.
                        String status = "fail";
                        try {
                            // Instantiate a URL object by passing the download link as parameter to its constructor
                            URL url = new URL(address);

                            // FileOutputStream truncates an existing file, so a later download
                            // with the same extension overwrites the earlier one.
                            output = new BufferedOutputStream(new FileOutputStream(new File(Environment.getExternalStorageDirectory(), localFileName)));

                            // Get the input stream
                            input = url.openConnection().getInputStream();

                            byte[] buffer = new byte[1024];
                            int bytesRead = 0;
                            long total = 0;
                            // Reading ends when read returns -1. total is only used for the
                            // console print.
                            while ((bytesRead = input.read(buffer)) != -1) {
                                total += bytesRead;
                                output.write(buffer, 0, bytesRead);
                            }
                            status = "success";

                            System.out.println(localFileName + "\t" + total);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Closing the buffered output also flushes it. Errors while closing
                            // are ignored and leave status unchanged.
                            try {
                                if (input != null) {
                                    input.close();
                                }
                                if (output != null) {
                                    output.close();
                                }
                            } catch (IOException e){}
                        }
                        return status;
                    }

                    protected void onPostExecute(String status) {
                        // profilePhotoFile can return null, in which case the key holds null.
                        // updateMember runs in either case.
                        if (status.equals("success")) {
                            app.snsMember.put("profilePhoto", profilePhotoFile(localFileName));
                        }
                        updateMember(); // 사진을 받지 못했으면 사진 없이 업데이트한다
                    }

                    /**
                     * Decodes the downloaded file, inserts it into the MediaStore gallery, and
                     * then reads the DATA column of the new row to get the file path used for
                     * upload.
                     */
                    private File profilePhotoFile(String fileName) {
                        Log.d("debug", "profilePhotoFile() executed.");
                        Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + File.separator + fileName);

                        // insertImage returns the new row's content URI as a string, or null when
                        // the insert fails.
                        String inserted = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, null, null);
                        if (inserted == null) { return null; } // 갤러리에 넣지 못하면 사진 없이
                        Uri uri = Uri.parse(inserted);
                        String[] filePathColumn = { MediaStore.Images.Media.DATA };
                        Cursor cursor = managedQuery(uri, filePathColumn, null, null, null);
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        // The query targets a single row URI, so the first row holds its path.
                        cursor.moveToFirst();
                        String filePath = cursor.getString(column_index);
                        return new File(filePath);
                    }

                };
                // The three nulls go to doInBackground, which ignores its parameters.
                new DownloadFilesTask().execute(null, null, null);
            }
        });
    }

    /**
     * Posts the device number to the sessions endpoint in the background. On success it stores the
     * token and member and loads the member's lists before choosing the next step.
     */
    protected void signIn() {
        Log.d("debug", "signIn() executed.");
        final String member_phone = getPhoneNumber();
        // Both credentials come from the device number, which matches the password that signUp
        // registers.
        final String member_password = getPhoneNumber();
        new AsyncTask<String, Void, String>() {
            protected String doInBackground(String... address) {
                Map<String, Object> map = new HashMap<String, Object>();

                Member member = new Member();
                member.setPhone(member_phone);
                member.setPassword(member_password);
                map.put("member", member);

                RestTemplate restTemplate = new RestTemplate();
                GsonHttpMessageConverter gsonHttpMessageConverter = new GsonHttpMessageConverter();
                // The Gson converter is appended so the Member map is sent as JSON and the reply
                // is parsed into Result.
                restTemplate.getMessageConverters().add(gsonHttpMessageConverter);

                String result = "fail";
                try {
                    app.signIn = restTemplate.postForObject(app.httpsUrl + "api/v1/sessions.json", map, com.cyvaria.myhouse1.app.model.Result.class);
                    // The success flag is compared as the string "true".
                    if ("true".equals(app.signIn.getSuccess())) {
                        app.memberAuthToken = (String) app.signIn.getData().get("auth_token");
                        app.member = (Map<String, Object>) app.signIn.getData().get("member");
                        try {
                            // A failure loading either list falls back to an empty list, so
                            // sign-in still counts as successful.
                            app.mySympathies = jParser.getListObject(app.baseUrl + "api/v1/posts?member_id=" + app.member.get("id"));
                        } catch (Exception e) {
                            app.mySympathies = new ArrayList<Map<String, Object>>();
                        }
                        try {
                            app.myFavorites = jParser.getListObject(app.baseUrl + "api/v1/favorites?member_id=" + app.member.get("id"));
                        } catch (Exception e) {
                            app.myFavorites = new ArrayList<Map<String, Object>>();
                        }
                        result = "success";
                    } else {
                        app.memberAuthToken = null;
                    }
                } catch (RestClientException e) {
                }

                return result;
            }

            protected void onPostExecute(String status) {
                if (status.equals("success")) {
                    // If the server record lacks a nickname, auth_id or push_token, updateMember
                    // fills them in from Kakao data and app.gcmID. Otherwise the flow goes
                    // straight to the target screen.
                    if (app.member.get("nickname") == null || app.member.get("auth_id") == null || app.member.get("push_token") == null) {
                        updateMember();
                    } else {
                        redirectMainActivity();
                    }
                } else {
                    // Both a rejected sign-in and a network error lead to registration.
                    signUp();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Needs app.member, including its "id", and app.snsMember to be set. It keeps the server
     * nickname when one exists and otherwise takes the Kakao nickname.
     */
    protected void updateMember() {
        String phone = (String) app.snsMember.get("phone");
        String auth_from = (String) app.snsMember.get("auth_from");
        // auth_id was stored as the numeric Kakao id, so it is converted to text.
        String auth_id = String.valueOf(app.snsMember.get("auth_id"));
        String nickname = app.member.get("nickname") == null ? (String) app.snsMember.get("nickname") : (String) app.member.get("nickname");
        // This is null when no download happened or the gallery insert failed.
        File profilePhoto = (File) app.snsMember.get("profilePhoto");
        String push_token = app.gcmID;

        Member member = new Member();
        member.setId(TypeUtil.toInt(app.member.get("id")));
        member.setNickname(nickname);
        member.setPhone(phone);
        member.setAuth_from(auth_from);
        member.setAuth_id(auth_id);
        member.setAuth_token(app.memberAuthToken);
        member.setProfile_photo(profilePhoto);
        member.setPush_token(push_token);

        MemberServiceImp memberServiceImp = new MemberServiceImp(this);
        try {
            memberServiceImp.update(member, new BaseAHttpResHandler(com.cyvaria.myhouse1.app.model.Result.class) {

                @Override
                public void onSuccess(Object response) {
                    super.onSuccess(response);
                    // The member returned by the server replaces the local copy before
                    // redirecting.
                    app.member = (Map<String, Object>) ((com.cyvaria.myhouse1.app.model.Result) response).getData().get("member");
                    redirectMainActivity();
                }

                @Override
                public void onFailure(Throwable e) {
                    super.onFailure(e);
                    Log.e("signup", "onFailure : " + e.toString());
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void signUp() {
        Log.d("debug", "signUp() executed.");
        final String email = getPhoneNumber() + "@mail.com";
        new AsyncTask<String, Void, String>() {
            protected String doInBackground(String... address) {
                final String phone = (String) app.snsMember.get("phone");
                final String password = (String) app.snsMember.get("phone");
                final String auth_from = (String) app.snsMember.get("auth_from");
                final String auth_id = String.valueOf(app.snsMember.get("auth_id"));
                final String nickname = (String) app.snsMember.get("nickname");
                final File profilePhoto = (File) app.snsMember.get("profilePhoto");
                final String push_token = app.gcmID;

                // When a required field is missing, registration is skipped. onPostExecute shows
                // the same error toast as for any other non-success status.
                if (!(phone != null && password != null && auth_from != null && auth_id != null)) {
                    return "sns_login_fail";
                }

                Map<String, Object> map = new HashMap<String, Object>();

                Member member = new Member();
                member.setAuth_from(auth_from);
                member.setAuth_id(auth_id);
                member.setEmail(email);
                member.setPhone(phone);
                member.setPassword(password);
                member.setNickname(nickname);
                member.setProfile_photo(profilePhoto);
                member.setPush_token(push_token);
                map.put("member", member);

                RestTemplate restTemplate = new RestTemplate();
                GsonHttpMessageConverter gsonHttpMessageConverter = new GsonHttpMessageConverter();
                restTemplate.getMessageConverters().add(gsonHttpMessageConverter);

                String result = "";
                try {
                    app.signUp = restTemplate.postForObject(app.httpsUrl + "api/v1/registrations.json", map, com.cyvaria.myhouse1.app.model.Result.class);
                } catch (RestClientException e) {
                    // A network error clears the token and reports "fail".
                    app.memberAuthToken = null;
                    return "fail";
                }
                if ("true".equals(app.signUp.getSuccess())) {
                    app.memberAuthToken = (String) app.signUp.getData().get("auth_token");
                    app.member = (Map<String, Object>) app.signUp.getData().get("member");
                    result = "success";
                } else {
                    app.memberAuthToken = null;
                    result = "fail";
                }

                return result;
            }

            protected void onPostExecute(String status) {
                if ("success".equals(status)) {
                    // A new member starts with empty lists instead of fetching them from the
                    // server.
                    app.mySympathies = new ArrayList<Map<String, Object>>();
                    app.myFavorites = new ArrayList<Map<String, Object>>();
                    redirectMainActivity();
                } else {
                    // The activity stays open after this toast.
                    Toast.makeText(KakaoSignupActivity.this, "사용자 등록 중 문제가 발생하였습니다.", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Reads the SIM line number and normalises it. For example, "+821012345678" becomes
     * "01012345678" after the prefix is swapped, the number is formatted and the dashes are
     * removed. It returns null when the SIM reports no number or permission is missing.
     */
    private String getPhoneNumber() {
        String phoneNumber = null;
        try {
            TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            phoneNumber = mgr.getLine1Number();
            if (phoneNumber == null) { return null; } // 번호를 알려 주지 않는 SIM
            phoneNumber = phoneNumber.replace("+82", "0");
            phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
            phoneNumber = phoneNumber.replace("-","");
        } catch (SecurityException e) {
            // Thrown when phone-state permission is not granted. phoneNumber is still null, so the
            // method returns null after showing the dialog.
            displayPermissionDialog();
        }
        return phoneNumber;
    }

    /**
     * Clicking the positive button also dismisses the dialog, so every path through it ends with
     * the dismiss listener finishing the activity.
     */
    private void displayPermissionDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("권한 설정 안내");
        alert.setMessage("로그인 및 견적 요청을 위해서는 아래와 같은 권한이 필요합니다. 권한을 허용해 주세요.\n"
                + "- 저장 (사진업로드)\n"
                + "- 전화 (전화번호)\n"
                + "- 주소록 (전화번호)\n"
                + "- 카메라 (사진업로드)");
        alert.setPositiveButton("권한 설정하기", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                moveSettings();
            }
        });
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        alert.show();
    }

    private void moveSettings() {
        // Opens the system app-details screen for this package, where the user can grant the
        // permissions.
        startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getPackageName())));
    }

}
