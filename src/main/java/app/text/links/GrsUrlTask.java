/*
 * Resolves the app's root service URL through GrsClient on a background thread, then passes it to
 * ApiService and an optional callback on the main thread. doInBackground picks a service country:
 * a saved region index is mapped to a country through the country_list.json asset and kept only if
 * some system locale has that country; otherwise the system locale's country is used. The
 * grsClient, grsBaseInfo and country fields are filled during the run. The callback must be set
 * before the task finishes to be notified.
 */
package app.text.links;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.device.CommonUtils;
import app.device.PreferenceManager2;
import app.device.TermsUtils;
import app.util.DeviceUtils;

import base.env.AppEnvironment;

import com.huawei.hms.framework.network.grs.GrsBaseInfo;
import com.huawei.hms.framework.network.grs.GrsClient;
import com.huawei.hwremotedesktop.bean.LocaleBean;
import com.huawei.hwremotedesktop.net.ApiService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;

/**
 * GrsUrlTask
 */
public class GrsUrlTask extends AsyncTask<Void, Void, String> {
    public GrsClient grsClient;

    public UrlCallback callback;

    public GrsBaseInfo grsBaseInfo;

    public String country;

    @Override
    public String doInBackground(Void... args) {
        String url = "";

        // A task cancelled before it starts returns an empty URL, and AsyncTask then calls
        // onCancelled instead of onPostExecute.
        if (isCancelled()) {
            DeviceUtils.logRdInfo("GetUrlTask", "GrsUrlTask has cancelled");
            return url;
        }

        String countryCode = "";
        // -1 means no saved region, so countryCode stays empty and the system locale decides.
        int regionIndex = PreferenceManager2.getInstance().getPreferences().getInt("region_index", -1);
        if (regionIndex != -1) {
            Optional<LocaleBean> optional = CommonUtils.parseJsonAs(readAsset("country_list.json"), LocaleBean.class);
            String regionCountry = null;
            for (LocaleBean.SupportCountryBean bean : optional.orElse(null).getSupportCountryList()) {
                if (regionIndex == bean.getIndex()) {
                    regionCountry = bean.getCountry();
                    break;
                }
            }
            // Only use the selected country if the system knows it
            if (!TextUtils.isEmpty(regionCountry)) {
                for (Locale locale : Locale.getAvailableLocales()) {
                    if (regionCountry.equals(locale.getCountry())) {
                        countryCode = regionCountry.toLowerCase(Locale.ENGLISH);
                        break;
                    }
                }
            }
        }
        // The country is lowercased on a match and uppercased here, so "DE" comes back as "DE"; no
        // match leaves it empty.
        country = countryCode.toUpperCase(Locale.ENGLISH);

        // Default value
        if (TextUtils.isEmpty(country)) {
            country = TermsUtils.getSystemLocale().getCountry();
        }
        // An existing grsBaseInfo is reused, and only its app name and service country are
        // overwritten.
        if (grsBaseInfo == null) {
            grsBaseInfo = new GrsBaseInfo();
        }
        grsBaseInfo.setAppName("HwRemoteDesktop");
        grsBaseInfo.setSerCountry(country);

        grsClient = new GrsClient(AppEnvironment.windowHelper.getAppContext(), grsBaseInfo);
        url = grsClient.synGetGrsUrl("com.huawei.hwremotedesktop", "Root");
        return url;
    }

    @Override
    public void onPostExecute(String url) {
        DeviceUtils.logRdDebug("GetUrlTask", "get url from grs: " + url);
        // The base URL is set before the callback runs, so the callback sees ApiService with the
        // new URL.
        ApiService.getInstance().setBaseUrl(url);
        UrlCallback urlCallback = callback;
        if (urlCallback != null) {
            urlCallback.onUrlReady(url);
        }
    }

    /**
     * read an asset file into one string
     *
     * @param fileName asset file name
     * @return file content, or what was read before an error
     */
    public static String readAsset(String fileName) {
        StringBuilder stringBuilder = new StringBuilder(16);
        AssetManager assetManager = AppEnvironment.windowHelper.getAppContext().getAssets();

        try (InputStream fileStream = assetManager.open(fileName)){
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(fileStream, StandardCharsets.UTF_8))) {
                String line;
                // Lines are appended without their line breaks, so a multi-line file becomes one
                // string.
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
            }
        } catch (IOException exception) {
            // On IOException the text read so far is returned, which may be empty.
            DeviceUtils.logRdError("GetUrlTask",
                    "read fileStream exception when getParseJsonString()");
        }
        return stringBuilder.toString();
    }
}
