package com.cyvaria.myhouse1;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): mvn -B test-compile surefire:test -Dtest=StartApp. Starts the stub
 * server, then the app from the launcher on a device with a phone number and the app's permissions,
 * lets the splash load, and prints what the screen it lands on shows. Its name keeps it out of
 * `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AppHarness.device();
        Activity screen = AppHarness.startMain();
        System.out.println("\nMyHouse is on " + screen.getClass().getSimpleName());
        ViewGroup tabs = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.tabs)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) titles.add(texts(tabs.getChildAt(i)));
        System.out.println("Tabs: " + String.join(" | ", titles));
        ListView list = screen.findViewById(R.id.exampleofconstruction_list);
        ListAdapter rows = list.getAdapter();
        System.out.println("List " + screen.getResources().getResourceEntryName(list.getId()) + " (" + rows.getCount() + " rows):");
        for (int i = 0; i < Math.min(5, rows.getCount()); i++)
            System.out.println("  " + (i + 1) + ". " + texts(rows.getView(i, null, list)));
        System.out.println();
    }

    /** The texts a view shows, in layout order. */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        List<String> out = new ArrayList<>();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) out.add(t);
            }
        return String.join(" · ", out);
    }
}
