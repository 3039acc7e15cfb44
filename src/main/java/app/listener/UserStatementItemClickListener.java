/*
 * Opens the agreement page for the tapped entry in UpdateDetailsActivity's user statement list,
 * passing user_statement_tag as the kind.
 */
package app.listener;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.huawei.hwremotedesktop.activity.UpdateDetailsActivity;

/**
 * 用户声明条目列表的点击监听器。
 */
public final class UserStatementItemClickListener implements AdapterView.OnItemClickListener {
    private final UpdateDetailsActivity activity;

    public UserStatementItemClickListener(UpdateDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object userItem = activity.userStatementAdapter.dates.get(position);
        // String.valueOf turns a null item into the text null, so the check below only catches an
        // empty string.
        String userItemStr = String.valueOf(userItem);
        // Hyphens are stripped to form the tag, so a-b becomes ab.
        String tag = TextUtils.isEmpty(userItemStr) ? null : userItemStr.replace("-", "");
        activity.openAgreementPage(tag, "user_statement_tag");
    }
}
