package briverel.quran.misharialbaghli;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/** The screens named in activity_000_classes, the parents the others go Up to. */
public final class ParentActivities {

    private ParentActivities() {
    }

    /** The manifest label of the screen at index of activity_000_classes; "" for -1 or out of range. */
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((index < 0) || (index >= classNames.length)) {
            return "";
        }
        PackageManager packageManager = context.getPackageManager();
        ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
        try {
            ActivityInfo info = packageManager.getActivityInfo(component, 0);
            return info.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // a name in the array that the manifest does not declare has no title
            return "";
        }
    }
}
