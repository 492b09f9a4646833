package briverel.quran.misharialbaghli;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads theme attributes and screen facts. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at, 0 when the theme does not set it. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The text appearance of a theme (such as the toolbar's overlay): its primary text colour,
     * which a toolbar title is drawn in. Pass the result to getTextColor, which recycles it.
     */
    public static TypedArray obtainTextAppearance(Context context, int themeResId) {
        Context themed = new ContextThemeWrapper(context, themeResId);
        return themed.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
    }

    /** The colour of a text appearance from obtainTextAppearance; black when it has none. */
    public static int getTextColor(TypedArray textAppearance) {
        int color = textAppearance.getColor(0, Color.BLACK);
        textAppearance.recycle();
        return color;
    }

    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
