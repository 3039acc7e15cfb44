package app.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.device.CommonUtils;
import app.dialog.DialogCallback;

import com.huawei.hwremotedesktop.R;

/**
 * Builds themed alert dialogs and sends their button clicks to callback, which may be set or
 * replaced after the dialog is created.
 */
public class CustomDialogHelper {

    public Context context;

    public int themeId;

    public DialogCallback callback;

    /**
     * constructor
     *
     * @param context context
     */
    public CustomDialogHelper(Context context) {
        this.context = context;
        // getIdentifier returns 0 when the style is missing, and the builder then uses the
        // context's default alert dialog theme.
        themeId = context.getResources().getIdentifier("androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
    }

    /**
     * show a custom dialog to notify user
     *
     * @param title    title
     * @param content  content
     * @param positive content of positive button
     * @param negative content of negative button
     * @param systemDialog     whether to display a system dialog
     */
    public AlertDialog showCustomDialog(String title, String content, String positive, String negative, boolean systemDialog) {
        // An empty or null negative label falls back to the platform cancel text. The positive
        // label is used as given.
        if (TextUtils.isEmpty(negative)) {
            negative = context.getString(android.R.string.cancel);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, themeId);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_custom_layout, null);
        builder.setView(dialogView);

        TextView dialogTopContent = (TextView) dialogView.findViewById(R.id.dialog_top_content);
        // An empty title or content hides its view, so no blank line is left in the layout.
        if (TextUtils.isEmpty(title)) {
            dialogTopContent.setVisibility(View.GONE);
        } else {
            dialogTopContent.setText(title);
            dialogTopContent.setVisibility(View.VISIBLE);
        }
        TextView dialogCenterContent = (TextView) dialogView.findViewById(R.id.dialog_center_content);
        if (TextUtils.isEmpty(content)) {
            dialogCenterContent.setVisibility(View.GONE);
        } else {
            dialogCenterContent.setText(content);
            dialogCenterContent.setVisibility(View.VISIBLE);
        }

        builder.setNegativeButton(negative, new CancelDismissListener(this));
        builder.setPositiveButton(positive, new ConfirmDismissListener(this));
        AlertDialog dialog = builder.create();
        // Neither outside taps nor the back key close this dialog; only its buttons do.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        // An overlay window type lets the dialog show above other apps and from a non-activity
        // context. This needs the overlay permission.
        if (window != null && systemDialog) {
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            WindowManager.LayoutParams params = window.getAttributes();
            // Moves the dialog away from its gravity edge by this dimension, truncated to whole
            // pixels.
            params.y = (int) window.getContext().getResources()
                    .getDimension(R.dimen.dialog_bottom_margin);
            window.setAttributes(params);
            CommonUtils.addPrivacyFlag(params);
        }
        // The dialog is already showing when it is returned.
        dialog.show();

        return dialog;
    }

    /**
     * Create dialog builder with the Emui alert dialog theme.
     *
     * @param context context
     * @return dialog builder
     */
    public static AlertDialog.Builder createBuilder(Context context) {
        // Uses the same theme lookup as the constructor, for callers that build their own dialogs.
        int themeId = context.getResources()
                .getIdentifier("androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
        return new AlertDialog.Builder(context, themeId);
    }

    /**
     * Create special dialog which can display custom view.
     *
     * @param id id of dialog
     * @param dialogView view displayed in dialog
     * @param title title of dialog
     * @param negative unused, the system cancel text is shown
     * @param positive positive button text
     * @return dialog
     */
    public AlertDialog createViewDialog(int id, View dialogView, CharSequence title, CharSequence negative, CharSequence positive) {
        // The dialog is not shown here; the caller must call show(). The negative button always
        // uses the platform cancel text, and both buttons report id.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, themeId);
        builder.setTitle(title);
        builder.setView(dialogView);
        // Clears any message so only the custom view appears.
        builder.setMessage(null);
        builder.setNegativeButton(android.R.string.cancel, new CancelIndexListener(this, id));
        builder.setPositiveButton(positive, new ConfirmIndexListener(this, id));
        AlertDialog verifyDialog = builder.create();
        Window verifyDialogWindow = verifyDialog.getWindow();
        if (verifyDialogWindow != null) {
            WindowManager.LayoutParams params = verifyDialogWindow.getAttributes();
            params.y = (int) verifyDialogWindow.getContext().getResources()
                    .getDimension(R.dimen.dialog_bottom_margin);
            verifyDialogWindow.setAttributes(params);
        }
        return verifyDialog;
    }

}
