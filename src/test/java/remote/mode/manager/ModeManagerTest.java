/*
 * Checks that a mode switch by msgId 14 removes the old mode's overlay and brings in the new mode.
 * Doodle mode (3) attaches a DoodleView, and switching to instruct (2) detaches it. A pointer is
 * then shown through event 2 and a point. Switching to share (1) detaches that pointer and leaves
 * the current mode in ListenerRegistry's list under type 5.
 */
package remote.mode.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.NetworkCapabilities;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.event.ListenerRegistry;
import app.ui.floatwindow.MouseDoodleManager;
import remote.mode.impl.DoodleMode;
import remote.mode.impl.InstructMode;
import remote.mode.impl.ShareMode;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class ModeManagerTest {
    @Rule
    public Session session = new Session();

    @Test
    public void switchReleasesTheOldModesOverlayAndRegistersTheNew() throws Exception {
        Session.network(NetworkCapabilities.TRANSPORT_WIFI);
        session.share();
        session.helper.expect(19);
        ModeManager manager = ModeManager.getInstance();
        MouseDoodleManager overlays = MouseDoodleManager.getInstance();

        switchTo(3, DoodleMode.class);
        View doodle = overlays.doodleView;
        assertTrue(doodle.isAttachedToWindow());

        switchTo(2, InstructMode.class);
        assertFalse(doodle.isAttachedToWindow());
        // As in InstructModeTest, event 2 is sent before the point; a 1×1 helper screen with the
        // point (0, 0) is enough to attach the pointer.
        session.helper.send(16, JSONObject.parseObject("{\"event\":2}"));
        session.helper.send(15,
            JSONObject.parseObject("{\"height\":1,\"width\":1,\"color\":\"#ff0000\",\"points\":{\"xp\":0,\"yp\":0}}"));
        Session.waitUntil(() -> overlays.mouseView != null && overlays.mouseView.isAttachedToWindow());
        View mouse = overlays.mouseView;

        switchTo(1, ShareMode.class);
        assertFalse(mouse.isAttachedToWindow());
        // The registry's list for type 5 holds the ShareMode instance that is now current.
        assertTrue(ListenerRegistry.getInstance().listenersByType.get(5).contains(manager.currentMode));
    }

    /**
     * Sends the mode number and runs the main looper until currentMode has the expected class;
     * waitUntil fails after 10 s if it never does.
     */
    private void switchTo(int mode, Class<?> type) throws InterruptedException {
        JSONObject message = new JSONObject();
        message.put("mode", mode);
        session.helper.send(14, message);
        Session.waitUntil(() -> ModeManager.getInstance().currentMode.getClass() == type);
        assertEquals(type, ModeManager.getInstance().currentMode.getClass());
    }
}
