/*
 * Base for the free-estimate tab's Robolectric tests. start launches the main activity, keeps it
 * and its application, and waits until the tab's inner fragment is the examples list. The helpers
 * then read the inner fragment, views and their text from that activity, and look up rows in the
 * shared fake server's tables, so start must run before any helper that touches main.
 */
package com.cyvaria.myhouse1.app.freeestimate;

import static com.cyvaria.myhouse1.AppHarness.startMain;
import static com.cyvaria.myhouse1.AppHarness.waitUntil;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyvaria.myhouse1.AppTest;
import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.app.freeestimate.examples.Examples;
import com.cyvaria.myhouse1.app.main.MainActivity;

import java.util.Map;

/** The free-estimate tab's tests start here: the app from its launcher, on the examples list. */
abstract class FreeEstimateTab extends AppTest {
    MainActivity main;
    MyHouseApp app;

    void start() {
        main = startMain();
        app = (MyHouseApp) main.getApplication();
        showing(Examples.class);
    }

    /** Waits until the tab's inner screen is of this class. */
    Fragment showing(Class<? extends Fragment> c) {
        // Polls through the harness until the fragment in the inner container is an instance of c,
        // so an asynchronous screen change has landed before the caller reads the fragment.
        waitUntil(() -> c.isInstance(inner()));
        return inner();
    }

    Fragment inner() {
        return main.getSupportFragmentManager().findFragmentById(R.id.freeestimate_inner_fragment);
    }

    <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    Map<String, Object> row(String table, Object id) {
        // Ids are compared as strings, so a Long 1 stored in the table matches an int 1 or "1"
        // passed by a test; when no row matches, the result is null.
        for (Map<String, Object> r : server.tables.get(table))
            if (String.valueOf(r.get("id")).equals(String.valueOf(id))) return r;
        return null;
    }
}
