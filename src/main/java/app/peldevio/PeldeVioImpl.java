/*
 * Holds the screen-share prompt state shared by this package's listeners and runnables: context,
 * overlayView, dialogType and dialogShowing. It offers two ways to show a prompt.
 * showRequestShareDialog posts ShowRequestRunnable to a main-looper handler, which adds a floating
 * overlay through the WindowManager. showCustomDialog builds an AlertDialog on the calling thread
 * with an overlay window type. One instance comes from SingletonHolder, and the listeners pass its
 * dialogType to ShareController.
 */
package app.peldevio;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.device.CommonUtils;
import app.ui.dialog.CustomDialogHelper;
import app.util.DeviceUtils;
import base.env.AppEnvironment;

import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.controller.DialogType;

import java.util.Optional;

public class PeldeVioImpl {
    public Context context;
    /**
     * Set by ShowRequestRunnable once it adds the overlay, and checked there so the view is never
     * added twice.
     */
    public View overlayView;
    public DialogType dialogType;
    /**
     * Set true by both show paths and cleared by the custom dialog's button listeners.
     */
    public boolean dialogShowing = false;
    /**
     * Bound to the main looper, so the posted runnables touch views on the UI thread whatever
     * thread calls in.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public WindowManager windowManager;

    /**
     * The JVM creates the instance when SingletonHolder is first used, and class initialization
     * makes that creation thread-safe.
     */
    public static class SingletonHolder {
        public static final PeldeVioImpl instance = new PeldeVioImpl();
    }

    private PeldeVioImpl() {
        Context appContext = AppEnvironment.windowHelper.getAppContext();
        this.context = appContext;
        Object systemService;
        Optional<WindowManager> optional;
        // "window" is Context.WINDOW_SERVICE. A null context or a service of another type leaves
        // windowManager null.
        if (appContext != null && (systemService = appContext.getSystemService("window")) instanceof WindowManager) {
            optional = Optional.of((WindowManager) systemService);
        } else {
            optional = Optional.empty();
        }
        this.windowManager = optional.orElse(null);
    }

    public final void showRequestShareDialog(String str, String str2, String str3) {
        // ShowRequestRunnable calls addView on windowManager, so a null manager is logged here and
        // nothing is posted.
        if (this.windowManager == null) {
            DeviceUtils.logRdError("PeldeVioImpl", "window manager is null.");
        } else {
            this.handler.post(new ShowRequestRunnable(this, str, str2, str3));
        }
    }

    public final void showCustomDialog(String str, String str2, String str3) {
        View inflate = LayoutInflater.from(this.context).inflate(R.layout.dialog_custom_layout, (ViewGroup) null);
        ((TextView) inflate.findViewById(R.id.dialog_top_content)).setVisibility(8);
        TextView textView = (TextView) inflate.findViewById(R.id.dialog_center_content);
        textView.setText(str);
        textView.setVisibility(0);
        AlertDialog.Builder cancelable = CustomDialogHelper.createBuilder(this.context).setView(inflate).setCancelable(false);
        // A null or empty label leaves that button out of the dialog.
        if (!TextUtils.isEmpty(str2)) {
            cancelable.setPositiveButton(str2, new ConfirmDialogListener(this));
        }
        if (!TextUtils.isEmpty(str3)) {
            cancelable.setNegativeButton(str3, new CancelDialogListener(this));
        }
        AlertDialog create = cancelable.create();
        // With setCancelable(false), back presses and outside touches do not close the dialog;
        // only its buttons do.
        create.setCanceledOnTouchOutside(false);
        Window window = create.getWindow();
        if (window != null) {
            // 2038 is TYPE_APPLICATION_OVERLAY, so the dialog shows above other apps
            window.setType(2038);
            CommonUtils.addPrivacyFlag(window.getAttributes());
        }
        create.show();
        this.dialogShowing = true;
    }
}
