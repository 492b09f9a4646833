package briverel.quran.misharialbaghli;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it builds the screen through the setContentView() hook, puts
 * the toolbar in place of the action bar and leads Up to the parent screen. The analytics and
 * ad hooks are declared for the screens; those services are not part of this app.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen has a parent screen to go Up to. */
    public static class ParentChecker {

        /** The style names the look of the Up button; there is only one, so it is not read. */
        public boolean isReachable(AndromoActivity activity, String style) {
            return activity.getParentClassName() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (isParentReachable()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * The toolbar colour is handed over here, after the screen's own onCreate: the screens
     * colour views that only exist once their onCreate has run (the episode's inflated stub).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int color = -1;
            Drawable background = findViewById(R.id.toolbar).getBackground();
            if (background instanceof ColorDrawable) {
                color = ((ColorDrawable) background).getColor();
            }
            onToolbarSwatchReady(color, -1);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** The screens inflate their menu first and return through here. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = getParentClassName();
            if (parent != null) {
                // Back to the parent screen already in the task, not a second copy of it.
                Intent upIntent = new Intent();
                upIntent.setClassName(this, parent);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(upIntent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The full name of the first class in getParentClassNamesArray() that is not this screen, or
     * null when there is none. The array names classes relative to the package.
     */
    String getParentClassName() {
        String ownName = getClass().getName();
        for (String name : getParentClassNamesArray()) {
            String className = getPackageName() + "." + name;
            if (!className.equals(ownName)) {
                return className;
            }
        }
        return null;
    }

    /** Called once the toolbar's colour is known; -1 for a colour means none. */
    protected abstract void onToolbarSwatchReady(int color, int titleTextColor);

    /** Where the screens load their banner; with no ad network it is never called. */
    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
