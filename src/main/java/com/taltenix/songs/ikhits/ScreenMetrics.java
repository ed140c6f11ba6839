package com.taltenix.songs.ikhits;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen measures used to lay out grids of columns.
 */
public final class ScreenMetrics {

  private ScreenMetrics() {
  }

  /**
   * @return true for a large or xlarge screen.
   */
  public static boolean isLargeScreen(Context context) {
    // screenLayout holds other flags as well; the mask keeps only the size.
    int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    // Relies on the size constants rising from SMALL to XLARGE. UNDEFINED is 0, so it counts as
    // not large.
    return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /**
   * The width in pixels that the default number of columns share: the screen's shorter side, which is
   * its width when upright, so that turned sideways the columns keep about their upright width.
   */
  public static int getTargetRowWidth(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // Example: 1080 × 1920 gives 1080, upright or sideways.
    return Math.min(metrics.widthPixels, metrics.heightPixels);
  }
}
