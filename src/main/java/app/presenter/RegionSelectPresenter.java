/*
 * Turns a row picked in the displayed country list into a saved region index. The row's region_key
 * is looked up in allCountries, that position gives a country code from the bundled
 * country_list.json, and the code's index in the supported-country list is written to preferences
 * as region_index. Out-of-range positions are logged and saved unchanged. A position whose entry
 * is null is also saved unchanged.
 */
package app.presenter;

import android.content.SharedPreferences;
import android.text.TextUtils;

import app.device.CommonUtils;
import app.device.PreferenceManager2;
import app.device.TermsUtils;
import app.model.EmptyModel;
import app.model.ModelListener;
import app.text.links.GrsUrlTask;
import app.util.DeviceUtils;
import app.view.ConnectView;

import com.huawei.hwremotedesktop.bean.LocaleBean;

import java.util.HashMap;
import java.util.List;

/**
 * region select presenter
 *
 */
public class RegionSelectPresenter implements ModelListener {
    public ConnectView view;

    public EmptyModel model;

    /**
     * Rows currently shown to the user, which may be a subset of allCountries; pos in
     * saveRegionIndex indexes this list.
     */
    public List<HashMap<String, String>> countries;

    public List<HashMap<String, String>> allCountries;

    public String selectedRegion;

    public String keyword = "";

    public RegionSelectPresenter(ConnectView connectView) {
        view = connectView;
        model = new EmptyModel();
    }

    /**
     * Update region
     *
     * @param pos index
     */
    public final void saveRegionIndex(int pos) {
        PreferenceManager2 preferenceManager = PreferenceManager2.getInstance();
        int index = pos;

        // Example: pos 2 whose region_key matches allCountries entry 5 gives index 5, then that
        // entry's country code, then the supported entry's own index. The result is -1 if that
        // code is not listed.
        if ((pos >= 0) && (pos < countries.size())) {
            HashMap<String, String> targetCountry = countries.get(pos);
            if (targetCountry != null) {
                // Finds the country's position in allCountries by region_key. The last matching entry
                // wins, and with no match index stays pos.
                for (int i = 0; i < allCountries.size(); i++) {
                    HashMap<String, String> region = allCountries.get(i);
                    String country = targetCountry.get("region_key");
                    if ((!TextUtils.isEmpty(country)) && (region != null) && country.equals(region.get("region_key"))) {
                        index = i;
                    }
                }

                List<String> langs = TermsUtils.SUPPORTED_LANGUAGES;
                String jsonStr = GrsUrlTask.readAsset("country_list.json");
                LocaleBean bean = CommonUtils.parseJsonAs(jsonStr, LocaleBean.class).orElse(null);
                List<HashMap<String, String>> list = CommonUtils.buildCountryList(bean);
                // The allCountries index picks a country code. That code then selects the index saved
                // from the supported-country list.
                String nation = CommonUtils.getCountryCode(index, list);

                // -1 when the country is not in the supported list
                index = -1;
                for (LocaleBean.SupportCountryBean country1 : bean.getSupportCountryList()) {
                    if (nation.equals(country1.getCountry())) {
                        index = country1.getIndex();
                        break;
                    }
                }
            }
        } else {
            DeviceUtils.logRdError("RegionSelectPresenterImpl", "position is illegal");
        }

        // commit writes synchronously, so the value is stored before this method returns.
        SharedPreferences.Editor editor = preferenceManager.getPreferences().edit();
        editor.putInt("region_index", index);
        editor.commit();
    }
}
