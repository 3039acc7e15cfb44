/*
 * Runs the happy path: after Session.share the helper must answer expect(3) and then expect(19),
 * and the test waits until the floating window is added.
 */
package com.huawei.hwremotedesktop.activity.connect;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui.floatwindow.FloatViewManager;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class ConnectFlowTest {
    @Rule
    public Session session = new Session();

    @Test
    public void codeOpensRoomAndShareStarts() throws Exception {
        session.share();
        session.helper.expect(3);
        session.helper.expect(19);
        Session.waitUntil(() -> FloatViewManager.getInstance(session.activity).floatAdded);
    }
}
