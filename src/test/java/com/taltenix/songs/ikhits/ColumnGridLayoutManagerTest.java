/*
 * Checks, under Robolectric, how a grid laid out by ColumnGridLayoutManager picks its span count
 * from its width. On a large landscape configuration, the test expects the count whose column
 * width lands nearest a third of the screen's shorter side. On a normal configuration, it expects
 * the constructor's 3. Each test builds a fresh activity through showGrid, which idles the main
 * looper so measure and layout finish before width or span count is read. One more test checks
 * that DetachingRecyclerView lets go of its adapter once it is removed from its parent.
 */
package com.taltenix.songs.ikhits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Set by showGrid; tests read display metrics from it, so showGrid must run first.
     */
    private Activity activity;

    /** Shows a DetachingRecyclerView with a 3-column ColumnGridLayoutManager and lets layout happen. */
    private RecyclerView showGrid() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new DetachingRecyclerView(activity);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        activity.setContentView(view);
        // Layout is posted to the paused main looper, so without this idle getWidth would still be
        // 0.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /**
     * The cast holds because showGrid installs a ColumnGridLayoutManager, which this requires to
     * be a GridLayoutManager.
     */
    private static int spanCount(RecyclerView view) {
        return ((GridLayoutManager) view.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "large-land")
    public void largeLandscapeScreenGetsSpanCountWithColumnWidthClosestToTarget() {
        RecyclerView view = showGrid();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Target column width: for example, on a 1280x800 display it is 800 / 3 = 266 pixels.
        int target = Math.min(metrics.widthPixels, metrics.heightPixels) / 3;
        int width = view.getWidth();
        assertTrue("laid out", width > 0);
        int expected = 3;
        int bestError = Integer.MAX_VALUE;
        int previousError = Integer.MAX_VALUE;
        // Recomputes the expected count from 3 upward. With width 1280 and target 266: 3 gives
        // error 160, 4 gives 54, 5 gives 10, and 6 gives 53, which is larger, so the loop stops
        // and expects 5.
        for (int count = 3; count <= 11; count++) {
            int error = Math.abs(width / count - target);
            // Errors are taken to fall and then rise, so the first rise ends the search; the
            // strict comparison below lets ties keep the smaller count.
            if (error > previousError) break;
            if (error < bestError) {
                bestError = error;
                expected = count;
            }
            previousError = error;
        }
        // Guards that this configuration really needs a count other than 3, or a manager that
        // ignores width would also pass.
        assertNotEquals("the rule should change the count", 3, expected);
        assertEquals(expected, spanCount(view));

        // attached again to the same width, it picks the same count
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        // Idles so the layout pass after reattaching runs before the count is read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected, spanCount(view));
    }

    @Test
    @Config(qualifiers = "normal-land")
    public void normalScreenKeepsDefaultSpanCount() {
        RecyclerView view = showGrid();
        assertTrue("laid out", view.getWidth() > 0);
        // Here the width gives no reason to change, so the constructor's 3 must stay.
        assertEquals(3, spanCount(view));
    }

    @Test
    public void removingFromWindowDropsAdapter() {
        RecyclerView view = showGrid();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
                new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                        return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
                    }

                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }

                    @Override
                    public int getItemCount() {
                        // Five items give the layout real children to create before the view is
                        // detached.
                        return 5;
                    }
                };
        view.setAdapter(adapter);
        // Lets the adapter's first layout run so the drop is tested on a grid in use.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(adapter, view.getAdapter());
        ((ViewGroup) view.getParent()).removeView(view);
        // No idle runs between removal and this check, so the adapter must be cleared
        // synchronously on detach.
        assertNull(view.getAdapter());
    }
}
