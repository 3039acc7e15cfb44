/*
 * Shows update details for either the privacy statement or the user statement, chosen by the
 * "param_tag" intent extra. It also lists earlier versions of both from a bundled JSON asset.
 * initViews sets the header and a localized last-update date and wires the current-version rows to
 * listeners. It then fills two DateListAdapter lists from a parsed HistoryVersionBean, giving each
 * list's item listener this activity. openAgreementPage builds the address of an archived
 * agreement page from a date, the tag and the language code, and opens it in
 * PrivacyPolicyWebActivity.
 */
package com.huawei.hwremotedesktop.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.listener.BaseActivity;
import app.listener.OpenPrivacyPageListener;
import app.listener.OpenUserProtocolPageListener;
import app.listener.PrivacyTagItemClickListener;
import app.listener.UpdateDetailsFinishListener;
import app.listener.UserStatementItemClickListener;
import app.device.CommonUtils;
import app.device.DateUtil;
import app.device.TermsUtils;
import app.text.links.GrsUrlTask;
import app.ui.region.DateListAdapter;
import app.util.DeviceUtils;

import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.bean.HistoryVersionBean;
import com.huawei.hwremotedesktop.net.ApiService;
import com.huawei.hwremotedesktop.view.ListViewForScrollView;
import com.huawei.uikit.phone.hwcolumnlayout.widget.HwColumnLinearLayout;
import com.huawei.uikit.phone.hwtextview.widget.HwTextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

public class UpdateDetailsActivity extends BaseActivity {
    /**
     * Dates of earlier privacy statement versions; replaced by the parsed asset's list in
     * initViews.
     */
    public List<String> privacyList = new ArrayList<>(10);

    public List<String> userStatementList = new ArrayList<>(10);

    public ListViewForScrollView privacyHistoryList;

    public ListViewForScrollView userStatementHistoryList;

    public DateListAdapter privacyAdapter;

    public DateListAdapter userStatementAdapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_update_details;
    }

    @Override
    public void initViews() {
        ViewStub vsNavigation = findViewById(R.id.hwappbarpattern_navigation_icon_container);
        View navigationLayout = vsNavigation.inflate();
        ImageView navigationIcon = navigationLayout.findViewById(R.id.hwappbarpattern_navigation_icon);
        navigationIcon.setImageResource(R.drawable.ic_public_back);
        navigationIcon.setOnClickListener(new UpdateDetailsFinishListener(this));
        navigationIcon.setVisibility(View.VISIBLE);
        Optional<String> tag = CommonUtils.getStringExtra(getIntent(), "param_tag");
        String tagString = tag.orElse(null);
        // With a missing or empty tag, the method returns after setting up only the back button,
        // so the header, update date and both history lists stay unset.
        if (TextUtils.isEmpty(tagString)) {
            DeviceUtils.logRdError("UpdateDetailsActivity", "tag is null");
            return;
        }
        HwTextView headerContent = findViewById(R.id.header_content);
        HwColumnLinearLayout userStatement = findViewById(R.id.user_statement);
        // Any tag other than the two checked here leaves the header text from the layout and keeps
        // both sections visible.
        if (tagString.equals("privacy_tag")) {
            headerContent.setText(R.string.update_details_privacy_content);
            // The privacy view hides the whole user statement section; the user statement view
            // keeps both sections.
            userStatement.setVisibility(View.GONE);
        }
        if (tagString.equals("user_statement_tag")) {
            headerContent.setText(R.string.update_details_user_statement_content);
        }
        HwTextView updateDate = findViewById(R.id.update_date);
        // The last-update time is a fixed timestamp parsed here, not read from the intent or the
        // asset.
        long latestUpdateTimeMillis = DateUtil.parseDateTime("2023-02-23 00:00:00");
        String updateDateStr;
        // For "sw" the date uses a fixed MM/dd/yyyy pattern; other languages use
        // DateUtil.formatDate. Both branches put it into update_date by a literal "%s" replace
        // rather than String.format.
        if (TermsUtils.getSystemLocale().getLanguage().equals("sw")) {
            Date date = new Date();
            date.setTime(latestUpdateTimeMillis);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
            updateDateStr = simpleDateFormat.format(date);
            updateDateStr = getString(R.string.update_date).replace("%s", updateDateStr);
        } else {
            updateDateStr = DateUtil.formatDate(latestUpdateTimeMillis);
            updateDateStr = getString(R.string.update_date).replace("%s", updateDateStr);
        }
        // For "jv" every comma in the finished string is removed, including any that come from the
        // update_date template itself.
        if (TermsUtils.getSystemLocale().getLanguage().equals("jv")) {
            if (!TextUtils.isEmpty(updateDateStr)) {
                updateDateStr = updateDateStr.replace(",", "");
            }
        }
        updateDate.setText(updateDateStr);
        LinearLayout privacyCurrentVersion = findViewById(R.id.privacy_current_version);
        // Both current-version rows contain a view with the id version_date, so each lookup is
        // scoped to its own row container.
        TextView privacyVersionDate = privacyCurrentVersion.findViewById(R.id.version_date);
        privacyVersionDate.setText(getString(R.string.current_version));
        LinearLayout userStatementCurrentVersion = findViewById(R.id.user_statement_current_version);
        TextView userStatementVersionDate = userStatementCurrentVersion.findViewById(R.id.version_date);
        userStatementVersionDate.setText(getString(R.string.current_version));
        privacyCurrentVersion.setOnClickListener(new OpenPrivacyPageListener(this));
        userStatementCurrentVersion.setOnClickListener(new OpenUserProtocolPageListener(this));
        // Both lists are cleared before reloading, so if parsing fails below they stay empty
        // rather than keeping older entries.
        privacyList.clear();
        userStatementList.clear();
        String privacyStatementVersionListJson = GrsUrlTask.readAsset("privacy_statement_version_list.json");
        Optional<HistoryVersionBean> optional = CommonUtils.parseJsonAs(privacyStatementVersionListJson,
                HistoryVersionBean.class);
        HistoryVersionBean historyVersionBean = optional.orElse(null);
        // If the asset cannot be parsed, the history lists get no adapters, while the
        // current-version rows set above still respond to clicks.
        if (historyVersionBean == null) {
            return;
        }
        // Replaces the field's list with the bean's list, so the adapter shows the bean's data
        // directly.
        privacyList = historyVersionBean.getPrivacyList();
        privacyHistoryList = findViewById(R.id.privacy_history_version_list);
        privacyAdapter = new DateListAdapter(this, privacyList);
        privacyHistoryList.setAdapter(privacyAdapter);
        privacyHistoryList.setOnItemClickListener(new PrivacyTagItemClickListener(this));
        userStatementList = historyVersionBean.getUserStatementList();
        userStatementHistoryList = findViewById(R.id.user_statement_history_version_list);
        userStatementAdapter = new DateListAdapter(this, userStatementList);
        userStatementHistoryList.setAdapter(userStatementAdapter);
        userStatementHistoryList.setOnItemClickListener(new UserStatementItemClickListener(this));
    }

    public final void openAgreementPage(String date, String tag) {
        // Does nothing if either argument is null or empty.
        if (TextUtils.isEmpty(date) || TextUtils.isEmpty(tag)) {
            return;
        }
        // Any tag other than "user_statement_tag" opens the privacy page.
        String fileName = "remote_privacy.html";
        if (tag.equals("user_statement_tag")) {
            fileName = "remote_user_protocol.html";
        }
        // File.separator is "/" on Android, so the result has the form <history
        // base>/<date>/<language code>/remote_privacy.html.
        String agreementHistoryUrl = ApiService.getInstance().getRemoteAgreementHistoryUrl() + File.separator + date
                + File.separator + TermsUtils.getLanguageCode() + File.separator + fileName;
        Intent intent = new Intent(this, PrivacyPolicyWebActivity.class);
        intent.putExtra("agreementUrl", agreementHistoryUrl);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            DeviceUtils.logRdError("UpdateDetailsActivity", "Activity not found");
        }
    }
}
