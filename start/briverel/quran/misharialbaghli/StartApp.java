package briverel.quran.misharialbaghli;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens the launcher screen as a user would, with Android's part done by Host and
 * the stand-in podcast host serving, and prints what the screen lists.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Host host = new Host();
        Podcast_1579352017_56e1f3a31d screen = Robolectric.buildActivity(Podcast_1579352017_56e1f3a31d.class).setup().get();
        host.pump();
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        System.out.println("== " + screen.getTitle() + ": " + list.getAdapter().getItemCount() + " episodes");
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.row_title);
            System.out.println("  " + (i + 1) + ". " + title.getText());
        }
    }
}
