package sidebar.index;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.huawei.uikit.phone.hwalphaindexerlistview.widget.HwAlphaIndexerListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ListIndexControllerTest {
    @Test
    public void tapOnALetterScrollsTheListToItsSection() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Map<String, String>> rows = new ArrayList<>();
        for (char letter = 'Z'; letter >= 'A'; letter--) {
            for (String end : new String[] {"ia", "o", "land"}) {
                rows.add(Collections.singletonMap("name", letter + end));
            }
        }
        ListView listView = new ListView(activity);
        listView.setAdapter(new SectionedListAdapter(activity, android.R.layout.simple_list_item_1,
                android.R.id.text1, rows, "name"));
        HwAlphaIndexerListView indexer = new HwAlphaIndexerListView(activity, null);
        LinearLayout root = new LinearLayout(activity);
        root.addView(listView, new LinearLayout.LayoutParams(0, 400, 1));
        root.addView(indexer, new LinearLayout.LayoutParams(60, 400));
        activity.setContentView(root);
        ListIndexController controller = new ListIndexController(listView, indexer);
        listView.setOnScrollListener(controller.scrollListener);
        indexer.setOnItemClickListener(controller.indexCallback);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // "M" is the 13th of 26 labels; its rows start at 12 * 3 once the adapter has sorted them.
        float y = 400f / 26 * 12.5f;
        indexer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, y, 0));
        indexer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, y, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals("M", indexer.sectionText);
        assertEquals(36, listView.getFirstVisiblePosition());
        assertEquals("Mia", ((Map<?, ?>) rows.get(36)).get("name"));
    }
}
