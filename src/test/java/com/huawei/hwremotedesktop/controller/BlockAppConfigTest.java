/*
 * Checks that a top app treated as allowed passes without masking or a dialog. TrustedPay is
 * installed and brought to the foreground during a Wi-Fi share. Its frames must stay unmasked, and
 * an agree answer of 1 must go out for its package. It must also appear in a record message and be
 * stored as the newest detail of the current service record.
 */
package com.huawei.hwremotedesktop.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.NetworkCapabilities;

import com.alibaba.fastjson.JSONObject;
import com.huawei.hwremotedesktop.bean.ServiceDetailBean;
import com.huawei.hwremotedesktop.rtc.RtcAdapterImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.database.RecordDatabaseHelper;
import app.peldevio.PeldeVioImpl;
import app.rtc.capture.RtcAdapter;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class BlockAppConfigTest {
    @Rule
    public Session session = new Session();

    @Test
    public void whiteListedTopAppPassesUnmaskedThoughItsNameScoresAndIsRecorded() throws Exception {
        Session.network(NetworkCapabilities.TRANSPORT_WIFI);
        session.share();
        session.helper.expect(19);
        PackageInfo trusted = new PackageInfo();
        trusted.packageName = "com.example.trustedpay";
        trusted.applicationInfo = new ApplicationInfo();
        trusted.applicationInfo.packageName = trusted.packageName;
        trusted.applicationInfo.nonLocalizedLabel = "TrustedPay";
        shadowOf(session.activity.getPackageManager()).installPackage(trusted);
        Session.foreground(trusted.packageName);
        RtcAdapterImpl rtc = (RtcAdapterImpl) RtcAdapter.getInstance();
        Session.nextFrame();
        // The frame after the app switch decides masking, and false means it went out unmasked.
        assertFalse(rtc.topAppVisible);

        JSONObject answer = session.helper.expect(35).getJSONObject("message");
        assertEquals(trusted.packageName, answer.getString("packageName"));
        assertEquals("1", answer.getString("agree"));
        JSONObject record;
        // Record messages for other events can come first, so the loop keeps reading expect(10)
        // messages until one names TrustedPay.
        do {
            record = session.helper.expect(10).getJSONArray("message").getJSONObject(0);
        } while (!record.getString("record").contains("TrustedPay"));
        assertNull(PeldeVioImpl.SingletonHolder.instance.overlayView);
        RecordDatabaseHelper records = RecordDatabaseHelper.getInstance(session.activity);
        // Details are read for the session starting at records.getStartTime, and the newest one
        // must be the app-open entry with type 3 and the trusted package.
        List<ServiceDetailBean> details = records.getDetailBeans(records.getStartTime());
        ServiceDetailBean opened = details.get(details.size() - 1);
        assertEquals(3, opened.getRecordType());
        assertEquals(trusted.packageName, opened.getAppPackageName());
    }
}
