package app.dialog;

import android.content.DialogInterface;

/**
 * dialog按钮回调接口
 *
 */
public interface DialogCallback {
    /**
     * 肯定按钮回调接口
     *
     * @param dialog dialog
     * @param which which
     */
    void onPositiveClick(DialogInterface dialog, int which);

    /**
     * 否定按钮回调接口
     *
     * @param dialog dialog
     * @param which which
     */
    void onNegativeClick(DialogInterface dialog, int which);
}
