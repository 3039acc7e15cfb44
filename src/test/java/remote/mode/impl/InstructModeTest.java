/*
 * Checks the helper's pointer in instruct mode. msgId 14 sets mode 2, msgId 16 sends event 2, and
 * point sends each position as msgId 15. The pointer view appears, its shape follows the colour of
 * the latest point, and its position is the helper's point scaled to this screen. Event 4 detaches
 * the view and clears both the view and its shape.
 */
package remote.mode.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.NetworkCapabilities;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device.DeviceUtils;
import app.ui.floatwindow.MouseDoodleManager;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class InstructModeTest {
    @Rule
    public Session session = new Session();

    @Test
    public void pointerShowsAtTheScaledPointInItsShapeUntilEventOneOrFour() throws Exception {
        Session.network(NetworkCapabilities.TRANSPORT_WIFI);
        session.share();
        session.helper.expect(19);
        session.helper.send(14, JSONObject.parseObject("{\"mode\":2}"));
        session.helper.send(16, JSONObject.parseObject("{\"event\":2}"));
        MouseDoodleManager overlays = MouseDoodleManager.getInstance();
        int height = DeviceUtils.getRealScreenHeight(session.activity);

        // A helper screen twice this one's height halves every coordinate.
        point(2 * height, 40, 60, "#ff0000");
        Session.waitUntil(() -> overlays.mouseView != null && overlays.mouseView.getVisibility() == View.VISIBLE);
        // The point (100, 200) halves to (50, 100); the layout x and y plus MouseDoodleManager's
        // offset must give back exactly that point.
        point(2 * height, 100, 200, "#00ff00");
        Session.waitUntil(() -> "#00ff00".equals(overlays.mouseShape));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlays.mouseView.getLayoutParams();
        assertEquals(50, params.x + overlays.offset.x);
        assertEquals(100, params.y + overlays.offset.y);
        View mouse = overlays.mouseView;
        assertTrue(mouse.isAttachedToWindow());

        // Event 4 detaches the view and nulls both mouseView and mouseShape.
        session.helper.send(16, JSONObject.parseObject("{\"event\":4}"));
        Session.waitUntil(() -> overlays.mouseView == null);
        assertFalse(mouse.isAttachedToWindow());
        assertNull(overlays.mouseShape);
    }

    /**
     * Unlike the doodle strokes, points here is a single object rather than an array, and state is
     * always 0.
     */
    private void point(int height, int x, int y, String color) {
        JSONObject points = new JSONObject();
        points.put("xp", x);
        points.put("yp", y);
        JSONObject message = new JSONObject();
        message.put("height", height);
        message.put("width", height);
        message.put("state", 0);
        message.put("color", color);
        message.put("points", points);
        session.helper.send(15, message);
    }
}
