/*
 * Checks how doodle strokes from the helper are drawn, cleared and dropped. A share starts on
 * Wi-Fi, and msgId 14 with mode 3 makes MouseDoodleManager create a DoodleView; strokes then
 * arrive as msgId 18, built by stroke. The test checks scaling and colour, clearing by state 1,
 * and that turning to landscape clears the paths and resizes the view. It also checks that strokes
 * are dropped after the user presses the share request's positive button, and while the overlay
 * shows over another foreground app.
 */
package remote.mode.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.NetworkCapabilities;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hwremotedesktop.view.floatwindow.DoodleView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.device.DeviceUtils;
import app.peldevio.PeldeVioImpl;
import app.ui.floatwindow.FloatViewManager;
import app.ui.floatwindow.MouseDoodleManager;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class DoodleModeTest {
    @Rule
    public Session session = new Session();

    /**
     * The phone's real screen height, read once the session is up; stroke sends twice this value
     * as the helper's screen size.
     */
    private int height;

    @Test
    public void strokesDrawClearDropWhileRejectedOrProtectedAndRotationRelays() throws Exception {
        Session.network(NetworkCapabilities.TRANSPORT_WIFI);
        session.share();
        // The first msgId 19 from the phone is awaited before any mode message goes out.
        session.helper.expect(19);
        session.helper.send(14, JSONObject.parseObject("{\"mode\":3}"));
        MouseDoodleManager overlays = MouseDoodleManager.getInstance();
        Session.waitUntil(() -> overlays.doodleView != null);
        DoodleView doodle = overlays.doodleView;
        height = DeviceUtils.getRealScreenHeight(session.activity);

        // The first point, (200, 300), comes from a screen twice as tall and lands at half, (100,
        // 150); the colour #00ff00 parses to Color.GREEN.
        stroke(0);
        Session.waitUntil(() -> doodle.paths.size() == 1);
        assertEquals(Color.GREEN, doodle.paths.get(0).paint.getColor());
        assertEquals(100f, doodle.startX, 0f);
        assertEquals(150f, doodle.startY, 0f);
        // A stroke with state 1 clears every path.
        stroke(1);
        Session.waitUntil(doodle.paths::isEmpty);

        // A stroke is drawn first so that the rotation has a path to clear.
        stroke(0);
        // Landscape qualifiers plus the configuration broadcast make the view refit to the new
        // screen width. The phone's next msgId 19 is awaited before the checks.
        RuntimeEnvironment.setQualifiers("+land");
        session.activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        session.helper.expect(19);
        assertTrue(doodle.paths.isEmpty());
        assertEquals(DeviceUtils.getRealScreenWidth(session.activity), doodle.getLayoutParams().width);
        assertTrue(doodle.getLayoutParams().width > doodle.getLayoutParams().height);

        // msgId 13 is the helper's share request. Its positive button is the one
        // ShareRequestListenerTest reads as protect.
        session.helper.send(13, new JSONObject());
        Session.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog request = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertDropped(doodle);

        // Two clicks on switchLayout lead MouseDoodleManager to build a new DoodleView, and the
        // test waits for it before bringing another app to the front.
        FloatViewManager.getInstance(session.activity).switchLayout.performClick();
        FloatViewManager.getInstance(session.activity).switchLayout.performClick();
        Session.waitUntil(() -> overlays.doodleView != doodle && overlays.doodleView != null);
        // With the contacts app in front and one more frame pushed, PeldeVioImpl shows its overlay
        // view, and strokes on the new view are dropped too.
        Session.foreground("com.android.contacts");
        Session.nextFrame();
        Session.waitUntil(() -> PeldeVioImpl.SingletonHolder.instance.overlayView != null);
        assertDropped(overlays.doodleView);
    }

    /**
     * Sends a drawing stroke and then a msgId 19, and checks the paths only after the phone's next
     * msgId 19. The check therefore never runs before the stroke has gone out.
     */
    private void assertDropped(DoodleView doodle) throws InterruptedException {
        stroke(0);
        session.helper.send(19, new JSONObject());
        session.helper.expect(19);
        assertTrue(doodle.paths.isEmpty());
    }

    /**
     * A stroke from a helper's screen twice this one's height, in green.
     */
    private void stroke(int state) {
        // Three points: (200, 300), (400, 600) and (600, 900).
        JSONArray points = new JSONArray();
        for (int i = 1; i <= 3; i++) {
            points.add(JSONObject.parseObject("{\"xp\":" + 200 * i + ",\"yp\":" + 300 * i + "}"));
        }
        JSONObject message = new JSONObject();
        // The width is also 2*height, so the helper's screen is square; only the scaled y is tied
        // to this phone's height.
        message.put("height", 2 * height);
        message.put("width", 2 * height);
        message.put("state", state);
        message.put("color", "#00ff00");
        message.put("points", points);
        session.helper.send(18, message);
    }
}
