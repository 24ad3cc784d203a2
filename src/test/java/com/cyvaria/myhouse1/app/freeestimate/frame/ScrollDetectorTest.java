/*
 * Unit tests for the two scroll detectors. Each detector is subclassed to record "up" or "down"
 * into seen, given a threshold of 10, and fed scroll positions directly, without any real layout
 * or touch input.
 */
package com.cyvaria.myhouse1.app.freeestimate.frame;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Direction and threshold of the scroll detectors that show and hide the bottom bars. */
@RunWith(RobolectricTestRunner.class)
public class ScrollDetectorTest {
    final List<String> seen = new ArrayList<>();

    @Test
    public void scrollViewDetector() {
        ScrollViewScrollDetector d = new ScrollViewScrollDetector() {
            public void onScrollUp() { seen.add("up"); }
            public void onScrollDown() { seen.add("down"); }
        };
        d.setScrollThreshold(10);
        // 5→20 fires up and 15→0 fires down, so a growing offset counts as up.
        for (int t : new int[]{5, 20, 15, 0}) d.onScrollChanged(null, 0, t, 0, 0);
        // 0→5 and 20→15 are within the threshold
        assertEquals(Arrays.asList("up", "down"), seen);
    }

    @Test
    public void listViewDetector() {
        final View top = new View(RuntimeEnvironment.getApplication());
        // getChildAt always returns top, so the detector reads the first row's position from top
        // without any layout.
        ListView list = new ListView(RuntimeEnvironment.getApplication()) {
            @Override
            public View getChildAt(int index) {
                return top;
            }
        };
        AbsListViewScrollDetector d = new AbsListViewScrollDetector() {
            public void onScrollUp() { seen.add("up"); }
            public void onScrollDown() { seen.add("down"); }
        };
        d.setListView(list);
        d.setScrollThreshold(10);
        d.onScroll(list, 3, 5, 0);                            // empty list: nothing
        // -5→-20 moves 15 and fires up, -15→0 moves 15 and fires down, and the 5-pixel steps fire
        // nothing.
        for (int y : new int[]{-5, -20, -15, 0}) {            // the same first row moves
            top.setTop(y);
            d.onScroll(list, 0, 5, 20);
        }
        // A change of first visible row fires regardless of pixel distance: 0→2 gives up and 2→1
        // gives down.
        d.onScroll(list, 2, 5, 20);                           // a later first row
        d.onScroll(list, 1, 5, 20);                           // an earlier one
        assertEquals(Arrays.asList("up", "down", "up", "down"), seen);
    }
}
