package briverel.quran.misharialbaghli;

import android.content.Context;
import android.util.TypedValue;

/** Facts about the app that the screens show or share. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The theme's colorPrimary; 0 when the theme does not set one. */
    public static int getThemeColor(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
            return value.data;
        }
        return 0;
    }

    /** The app's label. The theme colour the callers pass does not change the name. */
    public static String getAppName(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
