package com.cyvaria.myhouse1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.cyvaria.myhouse1.app.main.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.kakao.auth.Session;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Runs the app as a launcher does, against the stub server, under Robolectric: the device facts a
 * phone has, the start from SplashActivity, and the activities that each screen starts in turn.
 */
public final class AppHarness {

    public static final String PHONE = "01012345678";

    /** Classes whose static instance a new process would not have. */
    private static final String[] SINGLETONS = {
            "com.cyvaria.myhouse1.app.freeestimate.frame.FreeEstimateFrameFragment",
            "com.cyvaria.myhouse1.app.freeestimate.examples.Examples",
            "com.cyvaria.myhouse1.app.story.stories.Stories",
            "com.cyvaria.myhouse1.app.sympathy.posts.Posts",
            "com.cyvaria.myhouse1.app.settings.MySympathies",
            "com.cyvaria.myhouse1.app.settings.MyFavorites",
    };

    private AppHarness() {
    }

    /** Starts the stub server once and sets the device facts, as a fresh process on a phone. */
    public static StubServer device() {
        StubServer server = StubServer.start();
        for (String name : SINGLETONS) {
            try {
                for (Field f : Class.forName(name).getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && f.getType().getName().equals(name)) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        try { // nor the file provider's folders, which an earlier test's device had elsewhere
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(PHONE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        Session.getCurrentSession().close();
        return server;
    }

    /** The phone's media store, which the Robolectric device lacks: an image is a file in Pictures, DATA its path. */
    public static class Media extends ContentProvider {
        final List<File> files = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            File f = new File(dir, "media" + files.size() + ".jpg");
            files.add(f);
            Uri u = ContentUris.withAppendedId(uri, files.size());
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(u, () -> {
                try {
                    return new FileOutputStream(f);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            return u;
        }

        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{files.get((int) ContentUris.parseId(uri) - 1).getPath()});
            return c;
        }

        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 1; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
    }

    /** Idles the main thread until the condition holds, while background requests go on. */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call()))
                    return;
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("timed out waiting");
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /** Where a thread runs the app's work: its own code, an AsyncTask, an image load or an http request. */
    private static final String[] WORK = {"com.cyvaria.myhouse1.", "android.os.AsyncTask", "com.nostra13.", "com.loopj."};

    /**
     * Waits until no other thread runs the app's work and the main looper is idle, so that nothing a test started
     * posts to the main thread after it ends. AppTest calls it after each test. It looks twice, 50 ms apart, since a
     * task just handed to a waiting pool worker shows only once that worker runs it.
     */
    public static void settle() {
        Callable<Boolean> quiet = () -> shadowOf(Looper.getMainLooper()).isIdle() && !working();
        waitUntil(quiet);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        waitUntil(quiet);
    }

    /**
     * Whether a thread other than this one runs the app's work, or is one that the app has just started and that has
     * no frames yet. A pool's worker that waits for its next task does not.
     */
    private static boolean working() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            Thread thread = t.getKey();
            String stack = Arrays.toString(t.getValue());
            if (thread == Thread.currentThread() || stack.contains("ThreadPoolExecutor.getTask"))
                continue;
            if (t.getValue().length == 0 && thread.getThreadGroup() == Thread.currentThread().getThreadGroup())
                return true;
            for (String w : WORK)
                if (stack.contains(w))
                    return true;
        }
        return false;
    }

    /** Starts SplashActivity from the given intent (the launcher's, or a link's). */
    public static SplashActivity launch(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /** Starts the app from its launcher intent and builds the main screen that the splash opens. */
    public static com.cyvaria.myhouse1.app.main.MainActivity startMain() {
        launch(launcherIntent());
        return follow(com.cyvaria.myhouse1.app.main.MainActivity.class);
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Waits for the next activity that the app starts. */
    public static Intent nextStarted() {
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the next activity that the app starts, checks its class and builds it. */
    public static <T extends Activity> T follow(Class<T> cls) {
        Intent next = nextStarted();
        assertNotNull(next.getComponent());
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** A row of the server's data, from keys and values. */
    public static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** All the text shown in a view and its children. */
    public static String shown(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView)
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(shown(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Whether the images at two addresses have about one colour in their middle (an upload is a JPEG). */
    public static boolean sameColour(String a, String b) throws IOException {
        int x = middle(a), y = middle(b);
        return Math.abs(Color.red(x) - Color.red(y)) + Math.abs(Color.green(x) - Color.green(y)) + Math.abs(Color.blue(x) - Color.blue(y)) < 30;
    }

    private static int middle(String addr) throws IOException {
        try (InputStream in = new URL(addr).openStream()) {
            Bitmap b = BitmapFactory.decodeStream(in);
            return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        }
    }
}
