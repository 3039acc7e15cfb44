/*
 * Builds the launcher intent from the manifest through the package manager, starts that screen and
 * checks three things. The application instance must be DesktopApp, and the region list must show
 * one row per entry of the countryList array in country_list.json, counted both in the adapter and
 * in the laid-out rows.
 */
package com.huawei.hwremotedesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.huawei.hwremotedesktop.activity.RegionSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherFromManifestShowsTheRegionsOfTheCountryList() throws Exception {
        // The manufacturer is set first, because with any other maker the region screen shows a
        // blocking dialog instead of the list.
        ShadowBuild.setManufacturer("HUAWEI");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(RegionSelectActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(RegionSelectActivity.class, launch).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof DesktopApp);
        ListView list = activity.findViewById(R.id.list);
        String json;
        try (InputStream in = activity.getAssets().open("country_list.json")) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int regions = JSON.parseObject(json).getJSONArray("countryList").size();
        assertEquals(regions, list.getAdapter().getCount());
        // Equal child count means every row is laid out on the default screen size.
        assertEquals(regions, list.getChildCount());
    }
}
