/*
 * Lets the user pick a region from an alphabetical list and routes to the matching privacy screen.
 * initViews first moves any index saved under app_region_index to region_index by matching the
 * country code across two bundled country lists. It then jumps to ConnectActivity when both
 * privacy acceptance and a region are stored, and finally fills RegionSelectPresenter's country
 * lists and wires the list, adapter and alphabet indexer. onResume preselects the region of the
 * first system locale, and updateRegionSelection keeps the list, adapter and Next button in step.
 * Next opens PrivacyNoticeActivity for CN, and otherwise OverseasPrivacyFirstActivity with the
 * region's data controller.
 */
package com.huawei.hwremotedesktop.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import app.device.CommonUtils;
import base.env.AppEnvironment;
import app.device.DeviceUtils;
import app.device.PreferenceManager2;
import app.device.RepeatClickGuard;
import app.listener.BaseActivity;
import app.listener.IntentDataFunction;
import app.listener.QueryExtractor;
import app.listener.RegionFinishListener;
import app.listener.RegionItemClickListener;
import app.listener.ValueSetter;
import app.ui.region.RegionListAdapter;
import app.model.ModelListener;
import app.presenter.RegionSelectPresenter;
import app.text.links.GrsUrlTask;
import app.ui.dialog.CustomDialogHelper;
import app.view.ConnectView;
import sidebar.index.ListIndexController;

import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.activity.connect.ConnectActivity;
import com.huawei.hwremotedesktop.bean.LocaleBean;
import com.huawei.uikit.hwbutton.widget.HwButton;
import com.huawei.uikit.phone.hwalphaindexerlistview.widget.HwAlphaIndexerListView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * 地区选择Activity，展示可选择的地区列表
 *
 */
public class RegionSelectActivity extends BaseActivity implements View.OnClickListener, ConnectView {
    public static final int DEFAULT_VALUE = 0;

    public ListView regionList;

    public RegionListAdapter regionAdapter;

    /**
     * Always a RegionSelectPresenter in the code here; the methods cast it back to reach countries
     * and selectedRegion.
     */
    public ModelListener presenter;

    public HwAlphaIndexerListView alphaIndexer;

    public HwButton nextButton;

    @Override
    public int getLayoutId() {
        return R.layout.activity_region_select;
    }

    @Override
    public void initViews() {
        // 地区选择界面初始化代码，主要完成地区迁移、区域表初始化和事件监听注册
        presenter = new RegionSelectPresenter(this);

        // 读取用户是否已接受隐私声明
        boolean isAccepted = PreferenceManager2.getInstance().getPreferences()
            .getBoolean("is_privacy_notice_accepted", false);

        // -1 means nothing is stored; any other value comes from the older index scheme and is
        // migrated below.
        int preRegionIndex = PreferenceManager2.getInstance().getPreferences().getInt("app_region_index", -1);

        // 将旧版本保存的地区索引转换为新的地区索引
        if (preRegionIndex != -1) {
            // The old index is turned into a country code through the old list. For example, if
            // old index 5 gives code DE, the loop below looks up DE in the current list and takes
            // that entry's index.
            String countryCode = CommonUtils.getCountryCode(preRegionIndex,
                    CommonUtils.buildCountryList(CommonUtils.parseJsonAs(
                            new String(app.util.DeviceUtils.readAssets("country_list_old.json"), StandardCharsets.UTF_8),
                            LocaleBean.class).orElse(null)));
            Iterator<LocaleBean.SupportCountryBean> iterator = CommonUtils.parseJsonAs(
                    GrsUrlTask.readAsset("country_list.json"), LocaleBean.class).orElse(null)
                    .getSupportCountryList().iterator();
            // Stays -1 when no current entry has that country code, so the stored region then
            // counts as unset.
            int targetRegionIndex = -1;
            while (iterator.hasNext()) {
                LocaleBean.SupportCountryBean countryBean = iterator.next();
                if (countryCode.equals(countryBean.getCountry())) {
                    targetRegionIndex = countryBean.getIndex();
                    break;
                }
            }
            // 获取region_index之后，移除preRegionIndex（仅执行一次）
            SharedPreferences.Editor editorRegion = PreferenceManager2.getInstance().getPreferences().edit();
            // region_index is written before app_region_index is removed. If the process stops
            // between the two commits, the next run repeats the migration instead of losing the
            // old value.
            editorRegion.putInt("region_index", targetRegionIndex);
            editorRegion.commit();
            SharedPreferences.Editor editor = PreferenceManager2.getInstance().getPreferences().edit();
            editor.remove("app_region_index");
            editor.commit();
        }

        // 当前确认的地区索引，默认值为-1
        int regionIndex = PreferenceManager2.getInstance().getPreferences().getInt("region_index", -1);
        // Both conditions are needed; acceptance without a region still shows this screen.
        // navigateTo finishes the activity, but the rest of initViews still runs.
        if (isAccepted && (regionIndex != -1)) {
            navigateTo(ConnectActivity.class, "");
        }

        findViewById(R.id.cancel).setOnClickListener(this);
        nextButton = findViewById(R.id.next);
        nextButton.setOnClickListener(this);
        alphaIndexer = findViewById(R.id.alpha);
        regionList = findViewById(R.id.list);
        regionList.setOnItemClickListener(new RegionItemClickListener(this));

        // 加载地区列表并绑定到列表和字母索引
        RegionSelectPresenter regionPresenter = (RegionSelectPresenter) presenter;
        // countries is the list the adapter shows, and allCountries is a separate copy of the same
        // entries.
        regionPresenter.countries = CommonUtils.buildCountryList(CommonUtils.parseJsonAs(
                GrsUrlTask.readAsset("country_list.json"), LocaleBean.class).orElse(null));
        regionPresenter.allCountries = new ArrayList<>(regionPresenter.countries);
        RegionSelectActivity activity = (RegionSelectActivity) regionPresenter.view;
        // The adapter shares the presenter's countries list, and updateRegionSelection reassigns
        // it from there before each refresh.
        activity.regionAdapter = new RegionListAdapter(activity, R.layout.listview_region_select_item,
                R.id.list_view_item_text, regionPresenter.countries, "region_key");
        activity.regionList.setAdapter(activity.regionAdapter);
        activity.alphaIndexer.setOverlayAndMarkHidden(false, false);
        ListView listView = activity.regionList;
        HwAlphaIndexerListView indexer = activity.alphaIndexer;
        ListIndexController indexController = new ListIndexController(listView, indexer);
        // The scroll, touch, key and index-click hooks are set only when both views exist, and the
        // list's touch and key listeners are cleared.
        if (listView != null && indexer != null) {
            listView.setOnScrollListener(indexController.scrollListener);
            indexController.listView.setOnTouchListener(null);
            indexController.listView.setOnKeyListener(null);
            indexController.indexView.setOnItemClickListener(indexController.indexCallback);
        }
    }

    /**
     * Starts the target with tag as the data_controller extra. It then passes this activity's
     * intent through the IntentDataFunction, QueryExtractor and ValueSetter chain, which stops at
     * the first empty result, and finishes so back does not return here.
     */
    public void navigateTo(Class<?> clz, String tag) {
        startActivity(new Intent(this, clz).putExtra("data_controller", tag));
        Optional.ofNullable(getIntent()).map(IntentDataFunction.INSTANCE).map(QueryExtractor.INSTANCE)
                .ifPresent(ValueSetter.INSTANCE);
        finish();
    }

    /**
     * A targetPosition of -1 marks no selection and disables Next. The scroll happens first, then
     * the adapter is refreshed from the presenter's countries.
     */
    public void updateRegionSelection(boolean needScroll, int targetPosition) {
        if (needScroll) {
            regionList.setSelection(targetPosition);
        }
        regionAdapter.regions = ((RegionSelectPresenter) presenter).countries;
        regionAdapter.selectedPosition = targetPosition;
        regionAdapter.notifyDataSetChanged();

        // 检测是否选择地区,并改变界面内容显示
        setNextButtonEnabled(targetPosition != -1);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        String tag = "";
        Class<?> clz;
        if (viewId == R.id.cancel) {
            finish();
        } else if (viewId == R.id.next) {
            // The guard is keyed by the Next button's id, so rapid repeat taps on Next do nothing.
            if (RepeatClickGuard.checkRepeatClick(R.id.next)) {
                return;
            }
            DeviceUtils.reportJson(1, null, null);
            // selectedRegion holds a country code, which onResume sets from the system locale.
            String region = ((RegionSelectPresenter) presenter).selectedRegion;
            if (region == null) {
                app.util.DeviceUtils.logRdError("RegionSelectActivity", "mSelectedRegion is null");
                return;
            } else if (region.equals(Locale.SIMPLIFIED_CHINESE.getCountry())) {
                clz = PrivacyNoticeActivity.class;
            } else {
                clz = OverseasPrivacyFirstActivity.class;
                // 查找所选地区对应的数据控制者
                RegionSelectPresenter regionPresenter = (RegionSelectPresenter) presenter;
                // The country list is read again here. tag stays empty when the asset yields
                // nothing or no entry matches, and navigateTo still passes it on.
                ArrayList<LocaleBean.SupportCountryBean> countryList = new ArrayList<>(10);
                LocaleBean localeBean = CommonUtils.parseJsonAs(GrsUrlTask.readAsset("country_list.json"),
                        LocaleBean.class).orElse(null);
                if (localeBean != null) {
                    countryList.addAll(localeBean.getSupportCountryList());
                }
                for (LocaleBean.SupportCountryBean countryBean : countryList) {
                    String country = countryBean.getCountry();
                    if (!TextUtils.isEmpty(country) && country.equals(regionPresenter.selectedRegion)) {
                        tag = countryBean.getDataController();
                        break;
                    }
                }
            }
            navigateTo(clz, tag);
        } else {
            app.util.DeviceUtils.logRdDebug("RegionSelectActivity", "click view error!");
        }
    }

    /**
     * Both clickability and background change, so a disabled Next looks and behaves inactive.
     */
    public void setNextButtonEnabled(boolean enabled) {
        nextButton.setClickable(enabled);
        if (enabled) {
            nextButton.setBackground(getDrawable(R.drawable.hwbutton_emphasize_emui));
        } else {
            nextButton.setBackground(getDrawable(R.drawable.hwbutton_default_emui));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 根据系统语言的地区默认选中对应的地区
        RegionSelectPresenter regionPresenter = (RegionSelectPresenter) presenter;
        // Uses the application context's configuration and only its first locale; an empty locale
        // list disables Next.
        LocaleList locales = AppEnvironment.windowHelper.getAppContext().getResources().getConfiguration().getLocales();
        Locale locale;
        if (locales.isEmpty()) {
            locale = null;
        } else {
            locale = locales.get(0);
        }
        if (locale != null) {
            // This runs on every resume, so the selection goes back to the locale's region each
            // time the screen returns.
            regionPresenter.selectedRegion = locale.getCountry();
            List<HashMap<String, String>> countries = regionPresenter.countries;
            // Matching is by display name: a row matches when any of its map values equals the
            // name from CommonUtils.getCountryName. A null row ends the search.
            String regionKey = CommonUtils.getCountryName(locale);
            int position = -1;
            for (int i = 0; i < countries.size(); i++) {
                HashMap<String, String> country = countries.get(i);
                if (country == null) {
                    break;
                }
                if (!TextUtils.isEmpty(regionKey) && country.containsValue(regionKey)) {
                    position = i;
                    break;
                }
            }
            ((RegionSelectActivity) regionPresenter.view).updateRegionSelection(true, position);
            regionPresenter.saveRegionIndex(position);
        } else {
            ((RegionSelectActivity) regionPresenter.view).setNextButtonEnabled(false);
        }

        // 非华为设备提示不支持
        if (!Build.MANUFACTURER.equals("HUAWEI")) {
            // The dialog cannot be cancelled, so its single button with RegionFinishListener is
            // the only way to close it.
            RegionSelectActivity activity = (RegionSelectActivity) regionPresenter.view;
            CustomDialogHelper.createBuilder(activity).setMessage(activity.getText(R.string.not_support_model))
                    .setNegativeButton(R.string.dialog_share_confirm, new RegionFinishListener(activity))
                    .setCancelable(false).create().show();
        }
    }
}
