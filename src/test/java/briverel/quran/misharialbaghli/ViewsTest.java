/*
 * Three Robolectric tests of the app's custom views. The first builds each scrim-inset layout by
 * reflection, gives it insets and checks that only the four inset strips are painted. The second
 * checks that the column grid layout manager sets its span count from the laid-out width,
 * including after the view is attached a second time. The third checks that the scrolling text
 * view reports focus.
 */
package briverel.quran.misharialbaghli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /** Records the rectangles drawn, which is all a colour scrim draws. */
    private static final class RecordingCanvas extends Canvas {
        final List<Rect> rects = new ArrayList<Rect>();

        @Override
        public void drawRect(Rect r, Paint paint) {
            // Stores a copy, so later changes to the same Rect by the caller cannot change what
            // was recorded.
            rects.add(new Rect(r));
        }
    }

    @Test
    public void scrimLayoutsPaintOnlyTheInsetStrips() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Gives the scrim a foreground colour; the strips are then painted with it.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ff0000").build();
        for (Class<?> type : Arrays.asList(ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class,
                ScrimInsetsRelativeLayout.class)) {
            // Each class must have a public (Context, AttributeSet) constructor, or getConstructor
            // throws and the test fails.
            View scrim = (View) type.getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
            // drawn through a parent, which skips a view that will not draw
            FrameLayout parent = new FrameLayout(context);
            parent.addView(scrim);
            parent.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            parent.layout(0, 0, 200, 100);

            Rect insets = new Rect(10, 20, 30, 40);
            // getDeclaredMethod finds only methods that the class itself declares, so each of the
            // three layouts must override fitSystemWindows.
            type.getDeclaredMethod("fitSystemWindows", Rect.class).invoke(scrim, insets);
            insets.set(0, 0, 0, 0); // the layout keeps its own copy
            RecordingCanvas canvas = new RecordingCanvas();
            parent.draw(canvas);
            // With the 200 by 100 size and insets of 10, 20, 30 and 40, the strips are top 0 to
            // 20, bottom 100 minus 40 = 60 to 100, left 0 to 10 and right 200 minus 30 = 170 to
            // 200. The side strips span rows 20 to 60 only.
            assertEquals(type.getSimpleName(), Arrays.asList(new Rect(0, 0, 200, 20), new Rect(0, 60, 200, 100),
                    new Rect(0, 20, 10, 60), new Rect(170, 20, 200, 60)), canvas.rects);
        }
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-land-mdpi")
    public void columnGridPicksTheSpanCountClosestToThePreferredWidthOnceLaidOut() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        Activity activity = controller.get();
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);
        FrameLayout content = new FrameLayout(activity);
        content.addView(recycler, new FrameLayout.LayoutParams(2000, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(content);
        // attached before its first layout, as a screen does in onCreate
        controller.setup();
        // Runs the pending main-looper work, so the recycler has been laid out before its span
        // count is read.
        shadowOf(Looper.getMainLooper()).idle();
        // preferred column 1200 / 3 = 400; 2000 / 5 = 400
        assertEquals(5, manager.getSpanCount());
        // attached again, it starts from its own count, not from the last result
        content.removeView(recycler);
        content.addView(recycler, new FrameLayout.LayoutParams(2000, ViewGroup.LayoutParams.MATCH_PARENT));
        // Lets the layout after the re-attach run before the second check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    public void scrollingTextKeepsReportingFocus() {
        // never given focus, it still reports it, so its marquee keeps running
        assertTrue(new ScrollingTextView(RuntimeEnvironment.getApplication()).isFocused());
    }
}
