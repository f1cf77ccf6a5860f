/*
 * Reads screen size and theme values from a Context: whether the device counts as a tablet,
 * display width, style resources and colours named by theme attributes, and a faded colour for
 * disabled controls. Colours come from the context given, so callers pass a themed context (for
 * example from createTheme) to read that theme's values.
 */
package com.mivorio.dev804224.app945856;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static boolean isTablet(Context context) {
        // A device counts as a tablet with a smallest width of 600dp or more, or when its screen
        // layout size is large or bigger.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600
                || (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The style resource an attribute of the context's theme names, or 0. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are resolved to the end, so an attribute pointing at another attribute still
        // yields a resource id; an attribute the theme lacks gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // An unset attribute reads as 0, transparent; recycling returns the array to the system
        // pool.
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The colour of a themed toolbar's title and icons. */
    public static int getControlColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The control colour at the theme's disabled alpha. */
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedValue value = new TypedValue();
        // Without a theme value the alpha factor is 0.5.
        float alpha = themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        // Keeps the colour's RGB and scales its alpha, e.g. 0xFF112233 at 0.5 gives round(255 ×
        // 0.5) = 128 = 0x80, so 0x80112233.
        return (activeColor & 0xffffff) | Math.round(Color.alpha(activeColor) * alpha) << 24;
    }
}
