/*
 * Reads a control tint in two steps: resolveAttribute turns a theme attribute into the style id it
 * names, and getThemeTextColor reads textColorPrimary from that style. getTintColor then makes the
 * colour opaque.
 */
package com.mivorio.dev381207.app648057;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads the tint of the episode screens' controls from the theme: the style an attribute such
 * as R.attr.toolbar_theme names, then that style's primary text colour.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The resource id the theme attribute points to, or 0 when the theme lacks it. */
    public static int resolveAttribute(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references down to the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The primary text colour of the style (e.g. a toolbar theme overlay); black when unset. */
    public static int getThemeTextColor(Context context, int styleRes)
    {
        TypedArray a = context.obtainStyledAttributes(styleRes, new int[] { android.R.attr.textColorPrimary });
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            // The TypedArray is recycled even when getColor throws.
            a.recycle();
        }
    }

    /** The colour as an opaque tint, so tinted icons are drawn solid. */
    public static int getTintColor(int color)
    {
        // Only the alpha byte is forced to FF: 0x80336699 becomes 0xFF336699 and the RGB part is
        // kept.
        return color | 0xFF000000;
    }
}
