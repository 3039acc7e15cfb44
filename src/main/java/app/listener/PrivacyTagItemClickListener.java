/*
 * Opens the agreement page for the tapped entry in UpdateDetailsActivity's privacy list, passing
 * privacy_tag as the kind.
 */
package app.listener;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.huawei.hwremotedesktop.activity.UpdateDetailsActivity;

/**
 * 隐私条目列表的点击监听器。
 */
public final class PrivacyTagItemClickListener implements AdapterView.OnItemClickListener {
    private final UpdateDetailsActivity activity;

    public PrivacyTagItemClickListener(UpdateDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object privacyItem = activity.privacyAdapter.dates.get(position);
        // String.valueOf turns a null item into the text null, so the check below only catches an
        // empty string.
        String privacyItemStr = String.valueOf(privacyItem);
        // Hyphens are stripped to form the tag, so a-b becomes ab.
        String tag = TextUtils.isEmpty(privacyItemStr) ? null : privacyItemStr.replace("-", "");
        activity.openAgreementPage(tag, "privacy_tag");
    }
}
