/*
 * Connects callers to two shared singletons. MouseDoodleManager holds the doodle overlay, the
 * mouse pointer overlay, their window manager and the single-hand mode, and PeldeVioImpl holds the
 * share dialog. The class has no fields, so all state lives in those objects and in ContextHolder.
 * handleDoodleOperation adds, clears or removes the overlays and starts or stops watching the
 * single-hand setting by numeric code. drawDoodle paints strokes only once the doodle view is set,
 * as code 1 does; showMouse creates or moves the pointer, and showDialog and hideDialog show and
 * remove a share dialog under the dialog manager's lock.
 */
package app.doodle;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import base.env.AppEnvironment;
import app.device.CommonUtils;
import app.device.ContextHolder;
import app.device.WindowManagerProvider;
import app.peldevio.PeldeVioImpl;
import app.ui.floatwindow.DoodleOffsetRunnable;
import app.ui.floatwindow.DrawPath;
import app.ui.floatwindow.MouseDoodleManager;
import app.ui.floatwindow.MouseOffsetRunnable;
import app.ui.floatwindow.SingleHandObserver;
import app.util.DeviceUtils;

import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.bean.PositionBean;
import com.huawei.hwremotedesktop.controller.DialogType;
import com.huawei.hwremotedesktop.utils.RemoteDesktopException;
import com.huawei.hwremotedesktop.view.floatwindow.DoodleView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 涂鸦窗口辅助类
 *
 */
public class DoodleWindowHelper {
    /**
     * Adds one stroke per call from the given points. For example, with (0,0), (10,20), (30,40):
     * the first point does moveTo(0,0), the second does quadTo(0,0, 5,10) and becomes the last
     * point, and the third ends the stroke with lineTo(30,40). Two points give a straight line,
     * and a single point gives only a moveTo.
     */
    public void drawDoodle(List<PositionBean> lines, String colorText) {
        MouseDoodleManager manager = MouseDoodleManager.getInstance();
        if (manager.doodleView != null) {
            // 单手模式下先转换坐标
            if (!TextUtils.isEmpty(manager.singleHandMode)) {
                // Conversion runs on every point before any of them is read below.
                lines.forEach(position -> manager.convertPosition(position));
            }
            DoodleView doodleView = manager.doodleView;
            // A new Paint per call matters because each DrawPath keeps a reference to the Paint it
            // was given, so earlier strokes keep their own colour.
            doodleView.paint = new Paint();
            doodleView.paint.setAntiAlias(true);
            doodleView.paint.setStrokeWidth(10.0F);
            doodleView.paint.setStyle(Paint.Style.STROKE);
            // An empty colour falls back to a red colour resource.
            if (TextUtils.isEmpty(colorText)) {
                doodleView.paint.setColor(
                        doodleView.getContext().getApplicationContext().getColor(R.color.emui_badge_red));
            } else {
                try {
                    // Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB and colour names.
                    // Any other text is logged, and the stroke keeps the new Paint's default
                    // colour.
                    int parseColor = Color.parseColor(colorText);
                    doodleView.paint.setColor(parseColor);
                } catch (IllegalArgumentException e) {
                    DeviceUtils.logRdError("DoodleView", "parse color error");
                }
            }
            // An empty list draws nothing, but the paint has still been replaced.
            if (lines.size() != 0) {
                int size = lines.size();
                for (int index = 0; index < size; index++) {
                    // The first point starts a new Path and registers it in paths, so every
                    // call produces a separate stroke. lastX and lastY are seeded here for the
                    // curve branch below.
                    if (index == 0) {
                        doodleView.startX = lines.get(index).getXp();
                        doodleView.startY = lines.get(index).getYp();
                        doodleView.path = new Path();
                        doodleView.path.moveTo(doodleView.startX, doodleView.startY);
                        DrawPath drawPath = new DrawPath();
                        drawPath.paint = doodleView.paint;
                        drawPath.path = doodleView.path;
                        doodleView.paths.add(drawPath);
                        doodleView.lastX = doodleView.startX;
                        doodleView.lastY = doodleView.startY;
                    } else if (index == size - 1) {
                        float xp = lines.get(index).getXp();
                        float yp = lines.get(index).getYp();
                        doodleView.path.lineTo(xp, yp);
                    } else {
                        float xp = lines.get(index).getXp();
                        float yp = lines.get(index).getYp();
                        Path path = doodleView.path;
                        float lastX = doodleView.lastX;
                        float lastY = doodleView.lastY;
                        // 以上一个点为控制点、中点为终点做平滑曲线
                        path.quadTo(lastX, lastY, (xp + lastX) / 2.0F, (yp + lastY) / 2.0F);
                        doodleView.lastX = xp;
                        doodleView.lastY = yp;
                    }
                    // A redraw is queued after each point.
                    doodleView.invalidate();
                }
            }
        }
    }

    /**
     * Reads ContextHolder.INSTANCE under the ContextHolder class lock. When no context reference
     * was stored, it logs and returns null; it also returns null once the weakly held context has
     * been collected.
     */
    public Context getAppContext() {
        try {
            ContextHolder holder;
            synchronized (ContextHolder.class) {
                holder = ContextHolder.INSTANCE;
            }
            WeakReference<Context> contextRef = holder.contextRef;
            if (contextRef == null) {
                throw new RemoteDesktopException();
            }
            return contextRef.get();
        } catch (RemoteDesktopException e) {
            DeviceUtils.logRdError("CommonImpl", "ContextHolder show call init()");
            return null;
        }
    }

    /**
     * Looks up a string resource by name in the app's own package and returns an empty string when
     * no context is available. A name that matches no resource gives identifier 0, for which
     * getString throws Resources.NotFoundException.
     */
    public String getStringByName(String stringName) {
        Context context = AppEnvironment.windowHelper.getAppContext();
        if (context == null) {
            return "";
        }
        return context.getString(context.getResources().getIdentifier(stringName, "string", context.getPackageName()));
    }

    /**
     * Codes: 1 adds the doodle overlay, 2 removes it, 3 removes the mouse pointer, 4 clears the
     * doodle, 5 starts watching the single-hand setting, 6 stops, and 7 clears the doodle and
     * reapplies its layout. Any other code is only logged.
     */
    public void handleDoodleOperation(int type) {
        switch (type) {
            case 1: {
                MouseDoodleManager manager = MouseDoodleManager.getInstance();
                DeviceUtils.logRdInfo("MouseDoodleManager", "initDoodleWindow");
                // Code 1 stores a fresh window manager on the manager, which showMouse's
                // version-check branch needs before it can add the pointer.
                manager.windowManager = WindowManagerProvider.getInstance(manager.context).getWindowManager();
                manager.inflater = LayoutInflater.from(manager.context);
                View view = manager.inflater.inflate(R.layout.doodle_layout, null);
                // If the inflated root is not a DoodleView, nothing is stored or added.
                if (!(view instanceof DoodleView)) {
                    break;
                }
                DoodleView doodleView = (DoodleView) view;
                manager.doodleView = doodleView;
                WindowManager windowManager = manager.windowManager;
                if (windowManager == null) {
                    break;
                }
                windowManager.addView(doodleView, CommonUtils.createOverlayParams(manager.context));
                if (CommonUtils.isEmuiAbove(16) && manager.windowManager != null) {
                    View doodle = manager.doodleView;
                    if (doodle == null) {
                        break;
                    }
                    // Posting defers DoodleOffsetRunnable to the view's queue, so it runs after
                    // the addView call above has returned.
                    doodle.post(new DoodleOffsetRunnable(manager));
                }
                break;
            }
            case 2: {
                MouseDoodleManager manager = MouseDoodleManager.getInstance();
                WindowManager windowManager = manager.windowManager;
                if (windowManager != null) {
                    DoodleView doodleView = manager.doodleView;
                    if (doodleView == null) {
                        break;
                    }
                    windowManager.removeView(doodleView);
                    // Clearing the reference makes drawDoodle do nothing and lets code 1 add a new
                    // view.
                    manager.doodleView = null;
                    DeviceUtils.logRdInfo("MouseDoodleManager", "removeDoodle");
                }
                break;
            }
            case 3: {
                MouseDoodleManager manager = MouseDoodleManager.getInstance();
                WindowManager windowManager = manager.windowManager;
                if (windowManager != null) {
                    ImageView mouseView = manager.mouseView;
                    if (mouseView == null) {
                        break;
                    }
                    windowManager.removeView(mouseView);
                    manager.mouseView = null;
                    // Both mouse fields are cleared so the next showMouse inflates and adds a new
                    // pointer.
                    manager.mouseShape = null;
                }
                break;
            }
            case 4:
                MouseDoodleManager.getInstance().clearDoodle();
                break;
            case 5: {
                MouseDoodleManager manager = MouseDoodleManager.getInstance();
                // Returns early if an observer is already registered, so repeated code 5 calls
                // register only once.
                if (manager.singleHandObserver != null) {
                    break;
                }
                ContentResolver contentResolver = manager.context.getContentResolver();
                // The current setting is read right away, so drawDoodle and showMouse convert
                // coordinates whenever this value is a non-empty string, without waiting for a
                // change notification.
                manager.singleHandMode = Settings.Global.getString(contentResolver, "single_hand_mode");
                DeviceUtils.logRdInfo("MouseDoodleManager",
                        "registerSingleHandObserver: " + manager.singleHandMode);
                // new Handler() binds to the calling thread's Looper, so code 5 must run on a
                // thread that has one.
                manager.singleHandObserver = new SingleHandObserver(manager, new Handler(), contentResolver);
                contentResolver.registerContentObserver(Settings.Global.getUriFor("single_hand_mode"), false,
                        manager.singleHandObserver);
                break;
            }
            case 6: {
                MouseDoodleManager manager = MouseDoodleManager.getInstance();
                if (manager.singleHandObserver != null) {
                    manager.context.getContentResolver().unregisterContentObserver(manager.singleHandObserver);
                    // Unregistering leaves singleHandMode as it was, so coordinate conversion
                    // keeps following the last value read.
                    manager.singleHandObserver = null;
                    DeviceUtils.logRdInfo("MouseDoodleManager", "unRegisterSingleHandObserver");
                }
                break;
            }
            case 7: {
                MouseDoodleManager manager = MouseDoodleManager.getInstance();
                if (manager.windowManager != null && manager.doodleView != null) {
                    // Does nothing unless both the window manager and the doodle view exist. The
                    // layout is rebuilt from createOverlayParams just as code 1 builds it.
                    manager.clearDoodle();
                    manager.windowManager.updateViewLayout(manager.doodleView,
                            CommonUtils.createOverlayParams(manager.context));
                    if (CommonUtils.isEmuiAbove(16) && manager.windowManager != null) {
                        View doodle = manager.doodleView;
                        if (doodle == null) {
                            break;
                        }
                        doodle.post(new DoodleOffsetRunnable(manager));
                    }
                }
                break;
            }
            default:
                DeviceUtils.logRdInfo("CommonImpl", "operation type invalid");
                break;
        }
    }

    /**
     * Takes the same lock as showDialog. dialogShowing is reset so the next showDialog call is not
     * ignored.
     */
    public void hideDialog() {
        PeldeVioImpl dialogManager = PeldeVioImpl.SingletonHolder.instance;
        synchronized (dialogManager) {
            WindowManager windowManager = dialogManager.windowManager;
            if (windowManager != null) {
                View dialogView = dialogManager.overlayView;
                if (dialogView != null && dialogManager.dialogShowing) {
                    windowManager.removeView(dialogView);
                    dialogManager.overlayView = null;
                    dialogManager.dialogShowing = false;
                }
            }
        }
    }

    /**
     * Shows the dialog for the given type under the dialog manager's lock, the same lock
     * hideDialog takes.
     */
    public void showDialog(DialogType type) {
        PeldeVioImpl dialogManager = PeldeVioImpl.SingletonHolder.instance;
        synchronized (dialogManager) {
            // A call made while a dialog is showing is dropped entirely, type included.
            if (!dialogManager.dialogShowing) {
                // The type is stored before the switch, so an ordinal outside 0 to 5 still changes
                // dialogType while showing nothing.
                dialogManager.dialogType = type;
                Context context = dialogManager.context;
                switch (type.ordinal()) {
                    case 0:
                        // Ordinals 0, 1 and 4 use showRequestShareDialog, while 2, 3 and 5 use
                        // showCustomDialog. Ordinals 1 and 3 pass null for the middle text. The
                        // confirm button shares the app ("don't protect"); cancel keeps it hidden.
                        dialogManager.showRequestShareDialog(context.getString(R.string.dialog_share_authorized_app_tips),
                                context.getString(R.string.dialog_share_not_protect_app),
                                context.getString(R.string.dialog_share_protect_app));
                        break;
                    case 1:
                        dialogManager.showRequestShareDialog(context.getString(R.string.dialog_share_sensitive_app_tips), null,
                                context.getString(R.string.dialog_share_confirm));
                        break;
                    case 2:
                        dialogManager.showCustomDialog(
                                context.getString(R.string.dialog_share_user_authorized_app_tips),
                                context.getString(R.string.dialog_share_not_protect_app),
                                context.getString(R.string.dialog_share_protect_app));
                        break;
                    case 3:
                        dialogManager.showCustomDialog(
                                context.getString(R.string.dialog_share_user_sensitive_app_tips), null,
                                context.getString(R.string.dialog_share_confirm));
                        break;
                    case 4:
                        dialogManager.showRequestShareDialog(
                                context.getString(R.string.dialog_share_user_privacy_app_tips),
                                context.getString(R.string.dialog_share_not_protect_app),
                                context.getString(R.string.dialog_share_protect_app));
                        break;
                    case 5:
                        dialogManager.showCustomDialog(context.getString(R.string.dialog_share_privacy_app_tips),
                                context.getString(R.string.dialog_share_not_protect_app),
                                context.getString(R.string.dialog_share_protect_app));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows the mouse pointer at the given position. The first call creates and adds the view;
     * later calls move it and refresh its colour. In single-hand mode the bean is converted before use.
     */
    public void showMouse(PositionBean mousePos, String shape) {
        MouseDoodleManager manager = MouseDoodleManager.getInstance();
        // 单手模式下先转换坐标
        if (!TextUtils.isEmpty(manager.singleHandMode)) {
            manager.convertPosition(mousePos);
        }
        // Stored before branching because both the immediate placement below and refreshMouse read
        // this field.
        manager.mousePosition = mousePos;
        if (manager.mouseView == null) {
            DeviceUtils.logRdInfo("MouseDoodleManager", "initMouseWindow");
            manager.inflater = LayoutInflater.from(manager.context);
            View view = manager.inflater.inflate(R.layout.mouse_layout, null);
            if (view instanceof ImageView) {
                manager.mouseView = (ImageView) view;
                manager.mouseView.getDrawable().setTint(0);
            }
            // With the version check, the pointer is added invisible and positioned later by
            // MouseOffsetRunnable, but only if a window manager is already set, for example by
            // operation code 1.
            if (CommonUtils.isEmuiAbove(16)) {
                if (manager.windowManager != null && manager.mouseView != null) {
                    manager.mouseLayoutParams = CommonUtils.createLayoutParams(1816, -2, -2, 51);
                    manager.mouseView.setVisibility(View.INVISIBLE);
                    manager.windowManager.addView(manager.mouseView, manager.mouseLayoutParams);
                    manager.mouseView.post(new MouseOffsetRunnable(manager));
                }
            } else {
                // Without the version check, the pointer is placed at once at the stored position,
                // cast to int, and the window manager is fetched here.
                manager.mouseLayoutParams = CommonUtils.createLayoutParams(1816, -2, -2, 51);
                manager.mouseLayoutParams.x = (int) manager.mousePosition.getXp();
                manager.mouseLayoutParams.y = (int) manager.mousePosition.getYp();
                WindowManager windowManager = WindowManagerProvider.getInstance(manager.context).getWindowManager();
                manager.windowManager = windowManager;
                if (windowManager != null) {
                    windowManager.addView(manager.mouseView, manager.mouseLayoutParams);
                }
            }
        } else {
            // The view is moved to the position stored above and tinted with the given colour.
            manager.refreshMouse(shape);
        }
    }
}
