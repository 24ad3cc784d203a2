package com.cyvaria.myhouse1.app.auth;

import static com.cyvaria.myhouse1.AppHarness.PHONE;
import static com.cyvaria.myhouse1.AppHarness.follow;
import static com.cyvaria.myhouse1.AppHarness.nextStarted;
import static com.cyvaria.myhouse1.AppHarness.startMain;
import static com.cyvaria.myhouse1.AppHarness.waitUntil;
import static com.cyvaria.myhouse1.AppHarness.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.content.Intent;

import com.cyvaria.myhouse1.AppTest;
import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.main.MainActivity;
import com.cyvaria.myhouse1.app.main.TermsActivity;
import com.cyvaria.myhouse1.app.settings.SettingsActivity;
import com.cyvaria.myhouse1.app.sympathy.posts.Posts;
import com.cyvaria.myhouse1.app.sympathy.postwrite.PostWriteActivity;
import com.cyvaria.myhouse1.util.TypeUtil;
import com.kakao.usermgmt.StandInAccount;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MembersTest extends AppTest {
    /**
     * Set by each test from the started activity's application and null until startMain or xSignIn
     * has run. serverDown and the checks on member, gcmID and mySympathies all read it.
     */
    MyHouseApp app;

    /**
     * StandInAccount's fields are static, so a changed nickname or photo address would carry into
     * the next test. These are the values the other tests expect, such as the nickname checked
     * after a new Kakao sign-up.
     */
    @After
    public void tearDown() {
        StandInAccount.nickname = "카카오사용자";
        StandInAccount.profileImageUrl = null;
    }

    /** The server's address as the app has it, with nothing there: the network is down. */
    private void serverDown() {
        // Nothing answers on port 1 of localhost, so the app's requests fail to connect instead of
        // getting a server answer. Both the plain and the https address are moved so that neither
        // path reaches the stub.
        app.baseUrl = "http://localhost:1/";
        app.httpsUrl = "https://localhost:1/";
    }

    /** The server's member with this phone, or null. */
    private Map<String, Object> memberByPhone(String phone) {
        // Scans the live members table and returns the first row whose phone equals the given one.
        // Several tests check for null here to show that no member was registered.
        for (Map<String, Object> m : server.tables.get("members"))
            if (phone.equals(m.get("phone"))) return m;
        return null;
    }

    /** A member whom the server knows by this device's phone (the Kakao sign-in's password is the phone). */
    private Map<String, Object> knownMember() {
        // Id 3 is matched below against the owner of a post. The password equals PHONE so the
        // e-mail sign-in can use the phone, and auth_from "2" is the value a Kakao sign-up stores.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", 3L);
        m.put("email", "lee@myhouse.example");
        m.put("password", PHONE);
        m.put("nickname", "이웃");
        m.put("phone", PHONE);
        m.put("auth_from", "2");
        // The row goes straight into the server's live table, so the app finds it on its next
        // request. The same map is returned, and the tests read server-side updates to this member
        // through it.
        server.tables.get("members").add(m);
        return m;
    }

    /** Taps the Kakao login button on the sign-in screen and follows on to KakaoSignupActivity. */
    private KakaoSignupActivity kakaoLogin(SignInActivity signIn) {
        signIn.findViewById(R.id.btn_kakao).performClick();
        return follow(KakaoSignupActivity.class);
    }

    @Test
    public void kakaoSignInRegistersANewMemberAndOpensSettings() {
        // No member has this device's phone yet, so the Kakao path has to create one. Opening "my"
        // from the menu while signed out leads to the sign-in screen.
        MainActivity main = startMain();
        app = (MyHouseApp) main.getApplication();
        shadowOf(main).clickMenuItem(R.id.action_my);
        SignInActivity signIn = follow(SignInActivity.class);
        // Ticking the terms box also starts the terms screen, which is checked here before the
        // Kakao button is tapped.
        signIn.findViewById(R.id.chk_terms).performClick();
        assertEquals(TermsActivity.class.getName(), nextStarted().getComponent().getClassName());
        kakaoLogin(signIn);
        follow(SettingsActivity.class);
        Map<String, Object> m = memberByPhone(PHONE);
        // A new Kakao member stores the Kakao auth id, auth_from "2" and the app's GCM id as push
        // token, so the server can reach this device.
        assertEquals("1000001", m.get("auth_id"));
        assertEquals("2", m.get("auth_from"));
        assertEquals(app.gcmID, m.get("push_token"));
        assertEquals("카카오사용자", app.member.get("nickname"));
    }

    @Test
    public void kakaoSignInOfAKnownPhoneUpdatesTheMemberAndOpensPostWrite() {
        Map<String, Object> m = knownMember();
        // The third seeded post (index 2) is handed to member 3. After sign-in, the app's
        // own-posts list is expected to hold it, which the check on id 3 shows.
        server.tables.get("posts").get(2).put("member_id", 3L);
        MainActivity main = startMain();
        app = (MyHouseApp) main.getApplication();
        // The write button on the posts tab leads a signed-out user to sign-in, and that sign-in
        // goes on to the post writer instead of settings.
        Posts.getInstance().getView().findViewById(R.id.fab).performClick();
        kakaoLogin(follow(SignInActivity.class));
        follow(PostWriteActivity.class);
        // The existing row is updated in place with the auth id and push token, while the member
        // keeps its own nickname over the Kakao one.
        assertEquals("1000001", m.get("auth_id"));
        assertEquals(app.gcmID, m.get("push_token"));
        assertEquals("이웃", app.member.get("nickname"));
        assertEquals(3, TypeUtil.toInt(app.mySympathies.get(0).get("id")));
    }

    @Test
    public void kakaoSignInGoesNoFurtherForAnUndefinedAccountOrARefusedPhoneNumber() {
        // First case: the nickname "undefined" is treated as a Kakao account that is not
        // registered yet. The signup screen finishes with a toast, no one is signed in and no row
        // is added.
        StandInAccount.nickname = "undefined";
        MainActivity main = startMain();
        app = (MyHouseApp) main.getApplication();
        shadowOf(main).clickMenuItem(R.id.action_my);
        KakaoSignupActivity kakao = kakaoLogin(follow(SignInActivity.class));
        waitUntil(() -> kakao.isFinishing());
        assertEquals("등록되지 않은 카카오계정입니다.\r\n카카오톡의 '더보기-설정-카카오계정'에서 계정 등록을 완료해주세요.",
                ShadowToast.getTextOfLatestToast());
        assertNull(app.member);
        assertNull(memberByPhone(PHONE));

        StandInAccount.nickname = "카카오사용자";
        // Second case: the phone-state permission is withdrawn, so the app cannot read the number
        // that serves as the member's phone and password.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        shadowOf(main).clickMenuItem(R.id.action_my);
        follow(SignInActivity.class); // the Kakao session is still open, so it goes on by itself
        KakaoSignupActivity refused = follow(KakaoSignupActivity.class);
        // The permission dialog's positive button opens the app's details page in system settings,
        // and the signup screen then finishes without registering anyone.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("권한 설정 안내", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
        waitUntil(() -> refused.isFinishing());
        assertNull(app.member);
        assertNull(memberByPhone(PHONE));

        // Third case: the permission is granted again but the SIM gives no number. The flow still
        // reaches the signup screen but signs no one in.
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setReadPhoneStatePermission(true);
        shadowOf(phone).setLine1Number(null); // a SIM that gives no number
        shadowOf(main).clickMenuItem(R.id.action_my);
        follow(SignInActivity.class);
        follow(KakaoSignupActivity.class);
        assertNull(app.member);
    }

    @Test
    public void kakaoSignInWithoutTheServerReportsTheFailure() {
        MainActivity main = startMain();
        app = (MyHouseApp) main.getApplication();
        // The server is cut off only after the main screen has loaded, so the start-up reads
        // succeed and only the registration request fails.
        serverDown();
        shadowOf(main).clickMenuItem(R.id.action_my);
        kakaoLogin(follow(SignInActivity.class));
        waitForToast("사용자 등록 중 문제가 발생하였습니다.");
        assertNull(app.member);
    }

    @Test
    public void kakaoSignInOfASignedInMemberGoesOnWhenTheKakaoPhotoCannotBeFetched() {
        Map<String, Object> m = knownMember();
        m.remove("nickname");
        StandInAccount.profileImageUrl = "http://localhost/uploads/gone.png"; // no such file
        // Signs in by e-mail first, with the phone as password, so the Kakao tap below comes from
        // a member who is already signed in.
        XSignInActivity x = xSignIn();
        type(x, R.id.signin_edt_id, "lee@myhouse.example");
        type(x, R.id.signin_edt_pw, PHONE);
        x.findViewById(R.id.signin_btn_signin).performClick();
        waitUntil(() -> x.isFinishing());
        // A sign-in screen built with the extra type "Settings" is expected to end its Kakao flow
        // on SettingsActivity, as the follow below checks.
        Robolectric.buildActivity(SignInActivity.class, new Intent(app, SignInActivity.class).putExtra("type", "Settings"))
                .setup().get().findViewById(R.id.btn_kakao).performClick();
        follow(KakaoSignupActivity.class);
        follow(SettingsActivity.class);
        assertEquals("카카오사용자", m.get("nickname"));
        assertEquals("1000001", m.get("auth_id"));
    }

    /** Starts the app and opens the e-mail sign-in screen by its intent. */
    private XSignInActivity xSignIn() {
        // startMain runs first so the app is loaded and the app field is set. The sign-in screen
        // is then built from its intent instead of through the menu.
        app = (MyHouseApp) startMain().getApplication();
        return Robolectric.buildActivity(XSignInActivity.class, new Intent(app, XSignInActivity.class)).setup().get();
    }

    private void waitForToast(String text) {
        // Polls until the latest toast has exactly this text, so a toast with the same text shown
        // earlier in the test also ends the wait at once.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void emailSignInStoresRememberMeAndLoadsTheMembersPosts() {
        XSignInActivity x = xSignIn();
        type(x, R.id.signin_edt_id, "admin@myhouse.example");
        type(x, R.id.signin_edt_pw, "myhouse1234");
        // Ticks remember-me, which is why the e-mail and the remember flag end up in the "myhouse"
        // preferences.
        x.findViewById(R.id.signin_chk_auto).performClick();
        x.findViewById(R.id.signin_btn_signin).performClick();
        waitUntil(() -> x.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(x).getResultCode());
        // admin is member 1 and owns one post. The server's session map must tie the app's static
        // token to member 1.
        assertEquals(1, TypeUtil.toInt(app.member.get("id")));
        assertEquals(1, app.mySympathies.size());
        assertEquals(server.sessions.get(MyHouseApp.memberAuthToken), 1L);
        SharedPreferences prefs = app.getSharedPreferences("myhouse", Context.MODE_PRIVATE);
        assertEquals("admin@myhouse.example", prefs.getString("member_email", null));
        assertTrue(prefs.getBoolean("member_remember_me", false));
    }

    @Test
    public void emailSignInRefusesAWrongPassword() {
        XSignInActivity x = xSignIn();
        type(x, R.id.signin_edt_id, "admin@myhouse.example");
        type(x, R.id.signin_edt_pw, "wrong");
        x.findViewById(R.id.signin_btn_signin).performClick();
        // The wait ends once app.signIn is set, which happens here even though the password is
        // refused. Idling the main looper then runs whatever the answer posted before the screen
        // is checked.
        waitUntil(() -> app.signIn != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(x.isFinishing());
        assertNull(app.member);
        // A refused sign-in leaves no token in the app and no session on the server.
        assertNull(MyHouseApp.memberAuthToken);
        assertTrue(server.sessions.isEmpty());
    }

    @Test
    public void emailSignInFailsWithoutTheServerAndKeepsThePasswordOnlyForRememberMe() {
        XSignInActivity x = xSignIn();
        type(x, R.id.signin_edt_id, "admin@myhouse.example");
        type(x, R.id.signin_edt_pw, "myhouse1234");
        // Keeps the working address so the second attempt can reach the server again.
        String base = app.baseUrl;
        serverDown();
        MyHouseApp.memberAuthToken = "earlier"; // a session that a failed sign-in ends
        x.findViewById(R.id.signin_btn_signin).performClick();
        // The failed request clears the static token, which is what the wait watches, and the
        // screen stays open.
        waitUntil(() -> MyHouseApp.memberAuthToken == null);
        assertFalse(x.isFinishing());

        // Only baseUrl is put back, and the sign-in below is expected to finish, so this flow goes
        // through baseUrl.
        app.baseUrl = base;
        x.findViewById(R.id.signin_btn_signin).performClick();
        waitUntil(() -> x.isFinishing());
        SharedPreferences prefs = app.getSharedPreferences("myhouse", Context.MODE_PRIVATE);
        // Remember-me was never ticked, so the flag is false and no password is kept, even after a
        // sign-in that succeeded.
        assertFalse(prefs.getBoolean("member_remember_me", true));
        assertEquals("", prefs.getString("member_password", ""));
    }

    /** Opens the sign-up form from the e-mail sign-in screen. */
    private SignUpActivity signUpForm() {
        xSignIn().findViewById(R.id.signin_btn_signup).performClick();
        return follow(SignUpActivity.class);
    }

    /** Asks for the SMS code and enters the one given (the server's, when null). */
    private void smsCheck(SignUpActivity s, String code) {
        // The phone has to be typed before the code is asked for. lastSmsCode is read only after
        // the toast confirms that a code was sent for this phone.
        type(s, R.id.signup_edt_phone, PHONE);
        s.findViewById(R.id.signup_btn_phone).performClick();
        waitForToast("인증번호가 발송되었습니다.");
        type(s, R.id.signup_edt_key, code == null ? server.lastSmsCode(PHONE) : code);
        s.findViewById(R.id.signup_btn_key).performClick();
    }

    /**
     * Valid entries for every remaining field: an unused e-mail, a password and a matching
     * confirmation, and a nickname.
     */
    private void fill(SignUpActivity s) {
        type(s, R.id.signup_edt_email, "new@myhouse.example");
        type(s, R.id.signup_edt_pw, "new12345");
        type(s, R.id.signup_edt_cpw, "new12345");
        type(s, R.id.signup_edt_nickname, "새회원");
    }

    @Test
    public void signUpChecksTheSmsCodeAndRegistersTheMember() {
        SignUpActivity s = signUpForm();
        // Passing null enters the server's own code, so the check passes.
        smsCheck(s, null);
        waitForToast("인증이 완료되었습니다.");
        fill(s);
        s.findViewById(R.id.signup_chk_terms).performClick();
        assertEquals(TermsActivity.class.getName(), nextStarted().getComponent().getClassName());
        s.findViewById(R.id.signup_btn_signup).performClick();
        waitForToast("회원가입이 완료되었습니다.");
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        Map<String, Object> m = memberByPhone(PHONE);
        assertEquals("new@myhouse.example", m.get("email"));
        // The member is stored as authenticated after the SMS check and is also signed in at once
        // under the new nickname.
        assertEquals(true, m.get("is_authenticated"));
        assertEquals("새회원", app.member.get("nickname"));
        assertEquals("", app.getSharedPreferences("myhouse", Context.MODE_PRIVATE).getString("member_password", "")); // no remember-me asked
    }

    @Test
    public void signUpRefusesAWrongSmsCode() {
        SignUpActivity s = signUpForm();
        // Picks a code that must differ from the server's: "000000", or "111111" when the real
        // code happens to be "000000".
        smsCheck(s, "000000".equals(server.lastSmsCode(PHONE)) ? "111111" : "000000");
        waitForToast("인증번호가 맞지 않습니다.");
        fill(s);
        s.findViewById(R.id.signup_chk_terms).performClick();
        s.findViewById(R.id.signup_btn_signup).performClick();
        // The failed check leaves the form unverified, so sign-up is refused even with every field
        // filled, and no member is stored.
        waitForToast("인증을 완료해 주세요.");
        assertNull(memberByPhone(PHONE));
    }

    @Test
    public void signUpRequiresTheFieldsTheCodeTheTermsAndValidEntries() {
        SignUpActivity s = signUpForm();
        // Each step fixes one fault and expects the next message, which pins the form's check
        // order: empty fields, then SMS verification, then terms, then the entries themselves.
        s.findViewById(R.id.signup_btn_signup).performClick();
        waitForToast("회원가입에 실패하였습니다.");
        fill(s);
        type(s, R.id.signup_edt_phone, PHONE);
        // A code typed without asking for one through the SMS check does not count as verified.
        type(s, R.id.signup_edt_key, "123456");
        s.findViewById(R.id.signup_btn_signup).performClick();
        waitForToast("인증을 완료해 주세요.");
        smsCheck(s, null);
        waitForToast("인증이 완료되었습니다.");
        s.findViewById(R.id.signup_btn_signup).performClick();
        waitForToast("동의해 주세요.");
        s.findViewById(R.id.signup_chk_terms).performClick();
        // A mismatched confirmation, a malformed address, an address already taken and a valid
        // address with the server down all give the same failure message.
        refused(s, R.id.signup_edt_cpw, "other123");
        type(s, R.id.signup_edt_cpw, "new12345");
        refused(s, R.id.signup_edt_email, "not-an-address");
        refused(s, R.id.signup_edt_email, "admin@myhouse.example");
        // The refused duplicate left the server with a single member for that address.
        assertEquals(1, server.tables.get("members").stream().filter(m -> "admin@myhouse.example".equals(m.get("email"))).count());
        serverDown();
        refused(s, R.id.signup_edt_email, "new@myhouse.example");
        assertNull(memberByPhone(PHONE));
    }

    /** Signs up with one field changed: the screen reports a failure and stays open. */
    private void refused(SignUpActivity s, int field, String text) {
        type(s, field, text);
        // Counts toasts instead of comparing text, because every refusal shows the same message as
        // the one before it, and waiting for the text alone would return at once.
        int shown = ShadowToast.shownToastCount();
        s.findViewById(R.id.signup_btn_signup).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() > shown);
        assertEquals("회원가입에 실패하였습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(s.isFinishing());
    }
}
