package com.valrenix.musica;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for ColumnGridLayoutManager.
 */
final class DisplayUtils {
  private DisplayUtils() {
  }

  /** Large and extra-large screens, as Android sorts them. */
  static boolean isLargeScreen(Context context) {
    // The mask keeps only the size bits, as other layout flags share the field.
    int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /** In pixels. */
  static int getScreenWidth(Context context) {
    // Of the current orientation, so it changes on rotation.
    return context.getResources().getDisplayMetrics().widthPixels;
  }
}
