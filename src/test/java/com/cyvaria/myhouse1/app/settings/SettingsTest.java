/*
 * Covers the settings screen, reached by signing in with Kakao from the main screen's my menu, and
 * the profile editor it opens. setUp seeds a member with this device's phone and the Kakao auth
 * id, so the Kakao sign-in lands on this member. It also gives the member the third post and two
 * favourites. settings() must run before the app field is used, since it is what sets it. Saves
 * are checked through the member row the server updates, the server's uploaded files, the shared
 * preferences, and the state left after sign-out.
 */
package com.cyvaria.myhouse1.app.settings;

import static com.cyvaria.myhouse1.AppHarness.PHONE;
import static com.cyvaria.myhouse1.AppHarness.follow;
import static com.cyvaria.myhouse1.AppHarness.nextStarted;
import static com.cyvaria.myhouse1.AppHarness.startMain;
import static com.cyvaria.myhouse1.AppHarness.waitUntil;
import static com.cyvaria.myhouse1.AppHarness.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvaria.myhouse1.AppTest;
import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.auth.KakaoSignupActivity;
import com.cyvaria.myhouse1.app.auth.SignInActivity;
import com.cyvaria.myhouse1.app.main.MainActivity;
import com.cyvaria.myhouse1.app.story.story.StoryActivity;
import com.cyvaria.myhouse1.app.sympathy.post.PostActivity;
import com.cyvaria.myhouse1.util.TypeUtil;
import com.kakao.auth.Session;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {
    /**
     * Null until settings() runs.
     */
    MyHouseApp app;
    /**
     * The very map added to the members table, so after a save the assertions on it read what the
     * server wrote into that row.
     */
    Map<String, Object> member;

    @Before
    public void setUp() {
        // A Kakao member whom the server knows by this device's phone, with a post and two favourites.
        member = row("members", "id", 3L, "email", "lee@myhouse.example", "password", PHONE, "nickname", "이웃",
                "phone", PHONE, "auth_from", "2", "auth_id", "1000001", "push_token", "x");
        // The third posts row, whose id the tap test shows to be 3, becomes this member's only
        // post.
        server.tables.get("posts").get(2).put("member_id", 3L);
        // Two favourites for the member, added in this order: story 1, then post 1.
        row("favorites", "id", 1L, "member_id", 3L, "favorable_type", "Story", "favorable_id", 1L);
        row("favorites", "id", 2L, "member_id", 3L, "favorable_type", "Post", "favorable_id", 1L);
    }

    /**
     * Builds a row from alternating key and value arguments, appends it to the named table and
     * returns it. Keys must be Strings. An odd count of arguments throws on the missing value,
     * after any complete pairs were put into the map and before the row is added.
     */
    private Map<String, Object> row(String table, Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        server.tables.get(table).add(m);
        return m;
    }

    /** Signs in with Kakao from the main screen's "my" menu and returns the settings screen it opens. */
    private SettingsActivity settings() {
        // With no member signed in, the my menu opens the sign-in screen. The Kakao button leads
        // to the Kakao signup screen, which then opens settings; each follow picks up the next
        // screen in that order.
        MainActivity main = startMain();
        app = (MyHouseApp) main.getApplication();
        shadowOf(main).clickMenuItem(R.id.action_my);
        follow(SignInActivity.class).findViewById(R.id.btn_kakao).performClick();
        follow(KakaoSignupActivity.class);
        return follow(SettingsActivity.class);
    }

    /** Taps the grid's cell and returns the activity it opens. */
    private Intent tap(SettingsActivity s, int grid, int position) {
        // Asks the adapter for a fresh cell at this position, passing no view to reuse. Clicking
        // it fires that cell's own click listener rather than the grid's item click, and the
        // screen it starts is returned.
        GridView g = (GridView) s.findViewById(grid);
        g.getAdapter().getView(position, null, g).performClick();
        return nextStarted();
    }

    @Test
    public void settingsShowsMyPostsAndFavouritesAndOpensThem() {
        SettingsActivity s = settings();
        assertEquals("이웃", ((TextView) s.findViewById(R.id.settings_member_nickname)).getText().toString());
        // One post and two favourites, matching setUp's rows for member 3.
        assertEquals(1, ((GridView) s.findViewById(R.id.mysympathies_list)).getAdapter().getCount());
        assertEquals(2, ((GridView) s.findViewById(R.id.myfavorites_list)).getAdapter().getCount());

        // A post cell puts the post into app.sympathy before opening the post screen; the third
        // posts row has id 3.
        assertEquals(PostActivity.class.getName(), tap(s, R.id.mysympathies_list, 0).getComponent().getClassName());
        assertEquals(3, TypeUtil.toInt(app.sympathy.get("id")));
        // In the favourites grid, position 0 is the post favourite and position 1 the story
        // favourite, the reverse of setUp's order.
        assertEquals(StoryActivity.class.getName(), tap(s, R.id.myfavorites_list, 1).getComponent().getClassName());
        assertEquals(1, TypeUtil.toInt(app.story.get("id")));
        assertEquals(PostActivity.class.getName(), tap(s, R.id.myfavorites_list, 0).getComponent().getClassName());
        assertEquals(1, TypeUtil.toInt(app.sympathy.get("id")));

        s.findViewById(R.id.settings_btn_edit_profile).performClick();
        assertEquals(EditProfileActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Waits until the view shows the picture that the image loader fetched from this address. */
    private void showsPicture(ImageView v, String address) {
        // The image loader's memory cache keys start with the image address followed by an
        // underscore.
        MemoryCache cache = ImageLoader.getInstance().getMemoryCache();
        // The bitmap is compared by identity with the cached one, so a placeholder or a picture
        // from another address never satisfies the wait.
        waitUntil(() -> v.getDrawable() instanceof BitmapDrawable && cache.keys().stream()
                .anyMatch(k -> k.startsWith(address + "_") && cache.get(k) == ((BitmapDrawable) v.getDrawable()).getBitmap()));
    }

    @Test
    public void profileShowsAnAbsolutePhotoAddressAndASaveKeepsThePhotoUnlessOneIsPicked() {
        String photo = "https://localhost/img/kakao.png"; // a Kakao member's photo is kept as its address
        member.put("profile_photo", photo);
        SettingsActivity s = settings();
        showsPicture((ImageView) s.findViewById(R.id.settings_member_profile_photo), photo);
        s.findViewById(R.id.settings_btn_edit_profile).performClick();
        // The editor is built from the started intent by hand, since the test activity runner does
        // not start it on its own.
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, nextStarted()).setup().get();
        showsPicture((ImageView) edit.findViewById(R.id.edit_profile_member_profile_photo), photo);

        type(edit, R.id.edit_profile_member_nickname, "새이웃");
        edit.findViewById(R.id.edit_profile_btn_save).performClick();
        waitUntil(() -> edit.isFinishing());
        assertEquals("새이웃", member.get("nickname"));
        // No picture was picked, so the saved row keeps the same absolute address.
        assertEquals(photo, member.get("profile_photo"));
        // No copy of the photo was written to the Pictures folder. The folder may not exist at
        // all, which listFiles reports as null.
        File[] gallery = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertTrue(gallery == null || gallery.length == 0);
    }

    @Test
    public void editProfileSavesNicknameEmailAndPhotoThenSignsOut() throws Exception {
        SettingsActivity s = settings();
        s.findViewById(R.id.settings_btn_edit_profile).performClick();
        Intent editIntent = nextStarted();
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, editIntent).setup().get();
        // For a Kakao member the account field shows the Kakao label instead of an email, and the
        // phone comes from the member row.
        assertEquals("카카오", ((EditText) edit.findViewById(R.id.edit_profile_member_account)).getText().toString());
        assertEquals(PHONE, ((EditText) edit.findViewById(R.id.edit_profile_member_phone)).getText().toString());

        // a picture in the device's gallery, picked from the album
        File pic = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "me.png");
        // The Pictures folder may not exist yet on the test storage.
        pic.getParentFile().mkdirs();
        // A plain 40 by 40 blue image, written as PNG so it can be decoded when picked.
        Bitmap bm = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(pic)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The photo edit button starts a pick intent, and its result is fed straight back with the
        // file's Uri.
        edit.findViewById(R.id.edit_profile_member_profile_photo_edit).performClick();
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));

        type(edit, R.id.edit_profile_member_nickname, "새이웃");
        type(edit, R.id.edit_profile_member_email, "new.lee@myhouse.example");
        edit.findViewById(R.id.edit_profile_btn_save).performClick();
        waitUntil(() -> edit.isFinishing());
        // Result code 1 is what the settings screen treats as a saved profile, as the refresh
        // below shows.
        assertEquals(1, shadowOf(edit).getResultCode());
        assertEquals("새이웃", member.get("nickname"));
        assertEquals("new.lee@myhouse.example", member.get("email"));
        // The photo was uploaded: the member row now names a file the server received.
        assertTrue(server.files.containsKey(member.get("profile_photo")));
        assertEquals("", app.getSharedPreferences("myhouse", Context.MODE_PRIVATE).getString("member_password", "")); // no remember-me asked
        // Handing result 1 back to settings makes it show the new nickname.
        shadowOf(s).receiveResult(editIntent, 1, null);
        assertEquals("새이웃", ((TextView) s.findViewById(R.id.settings_member_nickname)).getText().toString());

        s.findViewById(R.id.settings_btn_edit_profile).performClick();
        editIntent = nextStarted();
        EditProfileActivity again = Robolectric.buildActivity(EditProfileActivity.class, editIntent).setup().get();
        assertEquals("새이웃", ((EditText) again.findViewById(R.id.edit_profile_member_nickname)).getText().toString());
        assertEquals("new.lee@myhouse.example", ((EditText) again.findViewById(R.id.edit_profile_member_email)).getText().toString());
        // The app keeps the profile photo as a map whose url equals the string in the server's
        // row.
        assertEquals(member.get("profile_photo"), ((Map<?, ?>) app.member.get("profile_photo")).get("url"));

        // Sign-out finishes the editor with RESULT_CANCELED; when settings gets that result it
        // finishes too.
        again.findViewById(R.id.edit_profile_btn_sign_out).performClick();
        waitUntil(() -> again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        shadowOf(s).receiveResult(editIntent, Activity.RESULT_CANCELED, null);
        assertTrue(s.isFinishing());
        // Sign-out clears the app's member and auth token, ends every server session and closes
        // the Kakao session.
        assertNull(app.member);
        assertNull(MyHouseApp.memberAuthToken);
        assertTrue(server.sessions.isEmpty());
        assertTrue(Session.getCurrentSession().isClosed());
    }
}
