/*
 * Shows and edits the signed-in member's profile: it reads every field from the app-wide map in
 * app.member and writes the server's reply back into it. onCreate fills the form and wires three
 * buttons. Photo change opens the gallery, and the pick comes back through onActivityResult. Save
 * runs updateMember, which reads the form again and uploads a file built by profilePhotoFile.
 * Sign-out deletes the server session, clears the local session and logs out of the Kakao account.
 * The ImageView's tag carries the gallery pick through to a later save, and the activity result
 * code tells the caller which path closed the screen.
 */
package com.cyvaria.myhouse1.app.settings;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.model.Member;
import com.cyvaria.myhouse1.app.model.Result;
import com.cyvaria.myhouse1.app.net.MemberServiceImp;
import com.cyvaria.myhouse1.base.activity.BaseFActivity;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.util.TypeUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class EditProfileActivity extends BaseFActivity {
    private DisplayImageOptions memberProfilePhotoOptions;
    /**
     * Request code passed to startActivityForResult; only this code makes onActivityResult read a
     * Uri from the returned Intent.
     */
    public static final int PICK_FROM_ALBUM = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        //-- 액션바 가져오기
        ActionBar actionBar = getSupportActionBar();
        //-- 액션바 모습설정
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        // The custom view replaces the default title and home icon, which were switched off just
        // above. The right button is hidden, so back is the only action-bar control.
        View actionBarView = LayoutInflater.from(this).inflate(R.layout.actionbar_settings_activity, null);
        final TextView title = (TextView) actionBarView.findViewById(R.id.cab_tv_title);
        title.setText("프로필 수정");
        final ImageButton ibLeft = (ImageButton) actionBarView.findViewById(R.id.cab_ib_left);
        ibLeft.setImageResource(R.drawable.header_icon_back);
        ibLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without calling setResult, so the caller gets Android's default
                // RESULT_CANCELED.
                EditProfileActivity.this.finish();
            }
        });
        //* right
        final ImageButton ibRight = (ImageButton) actionBarView.findViewById(R.id.cab_ib_right);
        ibRight.setVisibility(View.INVISIBLE);
        actionBar.setCustomView(actionBarView);
        actionBar.setDisplayShowCustomEnabled(true);

        // 프로필 사진
        final ImageView memberProfilePhoto = (ImageView) findViewById(R.id.edit_profile_member_profile_photo);
        // The view is cleared before each load and shows the default profile drawable while
        // loading, so a previous image never lingers; results are cached in memory and on disc.
        memberProfilePhotoOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.profile_photo_default) // resource or drawable
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true).cacheOnDisc(true)
                .build();
        // app.member must hold a "profile_photo" map. Only its "url" is read; a null url skips
        // loading and leaves the layout's own image in place.
        String profilePhotoUrl = (String) ((Map) app.member.get("profile_photo")).get("url");
        if (profilePhotoUrl != null) { // 로그인 사용자의 경우, url에 http:가 없는 상대주소
            String absoluteUrl = profilePhotoUrl.startsWith("http:") || profilePhotoUrl.startsWith("https:") ? profilePhotoUrl
                    : app.baseUrl + profilePhotoUrl;
            // 카카오 로그인 사용자의 경우, 프로필 사진 존재시 이미 절대주소(http:, https:)로 들어옴
            imageLoader.displayImage(absoluteUrl, memberProfilePhoto, memberProfilePhotoOptions);
        }

        final EditText member_account = (EditText) findViewById(R.id.edit_profile_member_account);
        final EditText member_nickname = (EditText) findViewById(R.id.edit_profile_member_nickname);
        final EditText member_pw = (EditText) findViewById(R.id.edit_profile_member_pw);
        final EditText member_cpw = (EditText) findViewById(R.id.edit_profile_member_cpw);
        final EditText member_email = (EditText) findViewById(R.id.edit_profile_member_email);
        final EditText member_phone = (EditText) findViewById(R.id.edit_profile_member_phone);
        final EditText member_key = (EditText) findViewById(R.id.edit_profile_member_key);

        // "2": 카카오 로그인 사용자
        if (app.member.get("auth_from").equals("2")) {
            // For this sign-in type the password, confirmation and key fields are hidden and the
            // account and phone fields are locked, so nickname and email are the only editable
            // fields.
            member_pw.setVisibility(View.GONE);
            member_cpw.setVisibility(View.GONE);
            member_key.setVisibility(View.GONE);

            member_account.setText("카카오");
            member_account.setEnabled(false);
            member_nickname.setText((String) app.member.get("nickname"));
            member_phone.setEnabled(false);
            // A stored email containing "@mail.com" is shown as an empty field instead of the
            // address itself.
            if (((String) app.member.get("email")).contains("@mail.com")) {
                member_email.setText("");
            } else {
                member_email.setText((String) app.member.get("email"));
            }
            member_phone.setText((String) app.member.get("phone"));
        } else {
            // Other sign-ins show every field. The key field shows the authentication state rather
            // than a value, taken from the Boolean "is_authenticated", which must be present
            // because unboxing a null throws.
            member_account.setText("공간의힘");
            member_nickname.setText((String) app.member.get("nickname"));
            member_email.setText((String) app.member.get("email"));
            member_phone.setText((String) app.member.get("phone"));
            if ((Boolean) app.member.get("is_authenticated")) {
                member_key.setText("인증완료");
            } else {
                member_key.setText("미인증");
            }
        }

        Button profilePhotoChange = (Button) findViewById(R.id.edit_profile_member_profile_photo_edit);
        profilePhotoChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doTakeAlbumAction();
            }
        });

        Button btnSave = (Button) findViewById(R.id.edit_profile_btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMember();
            }
        });

        Button btnOut = (Button) findViewById(R.id.edit_profile_btn_sign_out);
        btnOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signOut();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick returns here, keeping the current photo and leaving the tag unset, so a
        // later save sends no new photo.
        if (resultCode != RESULT_OK) {
            return;
        }

        Uri uri = null;
        Bitmap bm = null;
        if (requestCode == PICK_FROM_ALBUM) {
            uri = data.getData();
        }

        try {
            // Decodes a copy shrunk toward 200 px on its longer side so a large photo does not
            // load at full size; see decodeUri.
            bm = decodeUri(uri, 200);
        } catch (IOException e) {
            e.printStackTrace();
        }

        ImageView iv = (ImageView) findViewById(R.id.edit_profile_member_profile_photo);
        iv.setImageBitmap(bm);
        // The Uri tag marks that a new photo was chosen; profilePhotoFile checks it before
        // building an upload file.
        iv.setTag(uri);
    }

    private void doTakeAlbumAction() {
        // ACTION_PICK with the images content type asks a gallery app to return one image Uri to
        // onActivityResult under PICK_FROM_ALBUM.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
        startActivityForResult(intent, PICK_FROM_ALBUM);
    }

    private void signOut() {
        // The session delete is a network call, so it runs in doInBackground off the main thread.
        // The local clean-up runs in onPostExecute back on the main thread.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... urls) {
                String result = "";

                try {
                    RestTemplate restTemplate = new RestTemplate();

                    restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
                    // The auth token travels as a query parameter on a DELETE of the sessions
                    // resource.
                    String httpUrl = app.baseUrl + "api/v1/sessions.json?auth_token=" + app.memberAuthToken;
                    restTemplate.delete(httpUrl);

                    result = "success";
                }catch (Exception e){
                    // Failures become a message string instead of being thrown; onPostExecute does
                    // not read it.
                    result = "Error :" + e.getMessage();
                }
                return result;
            }
            @Override
            protected void onPostExecute(String jsonString) {
                // The local session is cleared whether or not the delete succeeded. It is cleared
                // only after the request because the URL above needs the token.
                app.member = null;
                MyHouseApp.memberAuthToken = null;
                kakaoLogout();
            }
        }.execute(null, null, null);
    }

    private void kakaoLogout() {
        //-- 카카오계정 로그아웃
        UserManagement.getInstance().requestLogout(new LogoutResponseCallback() {
            @Override
            public void onCompleteLogout() {
                redirectMainActivity();
            }
        });
    }

    protected void redirectMainActivity() {
        // Sign-out ends with RESULT_CANCELED, the same code the back button produces.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Builds a Member from the current form values and sends it through MemberServiceImp. On
     * success the screen closes with RESULT_FIRST_USER; on failure it only logs and stays open.
     */
    protected void updateMember() {
        final EditText member_nickname = (EditText) findViewById(R.id.edit_profile_member_nickname);
        final EditText member_phone = (EditText) findViewById(R.id.edit_profile_member_phone);
        final EditText member_email = (EditText) findViewById(R.id.edit_profile_member_email);

        Member member = new Member();

        // The id comes from the stored member map through TypeUtil.toInt, not from the form.
        member.setId(TypeUtil.toInt(app.member.get("id")));
        member.setNickname(member_nickname.getText().toString());
        // Hyphens are stripped before sending: "12-34-56" is sent as "123456".
        member.setPhone(member_phone.getText().toString().replace("-", ""));
        member.setAuth_token(app.memberAuthToken);
        // Null when no new photo was picked or when the media-store insert failed.
        member.setProfile_photo(profilePhotoFile());
        String email = member_email.getText().toString();
        if (!email.trim().equals("") && !email.contains("@email.com") && checkEmail(email)) {
            member.setEmail(member_email.getText().toString());
        }

        MemberServiceImp memberServiceImp = new MemberServiceImp(this);

        try {
            memberServiceImp.update(member, new BaseAHttpResHandler(Result.class) {
                @Override
                public void onSuccess(Object data) {
                    super.onSuccess(data);
                    // The reply's data must contain a "member" map. It replaces app.member as a
                    // whole, so later reads see the server's version.
                    Map memberMap = (Map) ((Result) data).getData().get("member");
                    app.member = memberMap;
                    setPrefString("member_email", (String) memberMap.get("email"));
                    // The stored password is the one from the response when remember-me is on;
                    // otherwise it is blanked.
                    setPrefString("member_password", getPrefBoolean("member_remember_me") ? (String) memberMap.get("password") : "");

                    // RESULT_FIRST_USER lets the caller tell a saved profile apart from back or
                    // sign-out, which both give RESULT_CANCELED.
                    EditProfileActivity.this.setResult(RESULT_FIRST_USER);
                    EditProfileActivity.this.finish();
                }

                @Override
                public void onFailure(Throwable e) {
                    super.onFailure(e);
                    Log.e("probyoo", "onFailure : " + e.toString());
                }
            });

        } catch (FileNotFoundException e) {
            // MemberServiceImp.update declares this exception; here it is only printed and the
            // screen stays open.
            e.printStackTrace();
        }
    }

    private boolean checkEmail(String email) {
        // The local part allows letters, digits and the listed symbols. Each domain label is 1 to
        // 63 characters and starts and ends with a letter or digit. The ^ and $ anchors make find
        // match the whole string.
        Pattern mPattern = Pattern.compile("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$");
        Matcher mMatcher = mPattern.matcher(email);
        if (mMatcher.find()) {
            return true;
        } else {
            return false;
        }
    }

    private File profilePhotoFile() {
        //* Get Image Data
        ImageView view;
        view = (ImageView) this.findViewById(R.id.edit_profile_member_profile_photo);
        if (view.getTag() == null) { // 앨범에서 고른 사진이 없으면 사진은 그대로 둔다
            return null;
        }

        // What gets uploaded is the bitmap currently in the view, which is the downsampled copy
        // from onActivityResult, not the original picture.
        Drawable draw = view.getDrawable();
        Bitmap bmSrcImg;
        bmSrcImg = ((BitmapDrawable) draw).getBitmap();
        //-- bitmap -> file으로 변환
        String insertImage;
        // insertImage writes the bitmap into the media store and returns its content Uri as a
        // string, which is then used to look up a real file path.
        insertImage = MediaStore.Images.Media.insertImage(this.getContentResolver(), bmSrcImg, null, null);
        if (insertImage == null) { // 갤러리에 넣지 못하면 사진 없이 저장한다
            return null;
        }

        Uri bmUri = Uri.parse(insertImage);

        //-- Init
        Cursor cursor;
        String filePath;
        int column_index;

        //-- Cursor 설정
        String[] projection = {MediaStore.Images.Media.DATA};
        // Queries only the DATA column, which holds the file path of the inserted row.
        cursor = managedQuery(bmUri, projection, null, null, null);

        //-- Cursor 설정 및 데이터 가져오기
        column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // Moves to the first row for that Uri before reading the path.
        cursor.moveToFirst();

        //-- 실제 파일경로 가져오기
        filePath = cursor.getString(column_index);
        File imgFile = new File(filePath);

        return imgFile;
    }

    /**
     * Decodes in two passes. The first pass sets inJustDecodeBounds and reads only the size. The
     * second pass decodes with inSampleSize. The stream is opened twice because the first pass
     * consumes it.
     */
    private Bitmap decodeUri(Uri selectedImage, int REQUIRED_SIZE) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(selectedImage)) {
            BitmapFactory.decodeStream(in, null, o);
        }

        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;

        //only shrink the image
        if (width_tmp > height_tmp)
        {
            if (width_tmp > REQUIRED_SIZE) {
                scale = width_tmp / REQUIRED_SIZE;
            }
        } else {
            if (height_tmp > REQUIRED_SIZE) {
                scale = height_tmp / REQUIRED_SIZE;
            }
        }

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        try (InputStream in = getContentResolver().openInputStream(selectedImage)) {
            return BitmapFactory.decodeStream(in, null, o2);
        }
    }
}
