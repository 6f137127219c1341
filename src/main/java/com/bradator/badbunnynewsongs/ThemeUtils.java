package com.bradator.badbunnynewsongs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour an attribute of the context's theme holds; 0 when the theme lacks it. */
    static int getAttributeColor(Context context, int attr) {
        return getColor(context.getTheme(), attr);
    }

    /** The style an attribute of the context's theme points at; 0 when there is none. */
    static int resolveStyle(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /** A theme made of the given style alone. */
    static Resources.Theme resolveTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleRes, true);
        return theme;
    }

    static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, R.attr.colorPrimary);
    }

    /** The primary colour at half opacity: the look of a control that is off. */
    static int getSecondaryColor(Resources.Theme theme, int primaryColor) {
        return Color.argb(0x80, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));
    }

    private static int getColor(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        if (theme.resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return 0;
    }
}
