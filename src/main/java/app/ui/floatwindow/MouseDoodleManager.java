package app.ui.floatwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageView;

import app.device.DeviceUtils;
import app.device.WindowManagerProvider;

import base.env.AppEnvironment;

import com.huawei.hwremotedesktop.bean.PositionBean;
import com.huawei.hwremotedesktop.view.floatwindow.DoodleView;

/**
 * Holds the doodle and mouse overlay windows that DoodleWindowHelper builds, their layout params,
 * the window offset and the single-hand state.
 */
public final class MouseDoodleManager {
    /**
     * Share of the screen that single-hand mode shrinks the display to, in its bottom corner.
     */
    private static final float SINGLE_HAND_SCALE = 0.75f;

    private static volatile MouseDoodleManager instance;

    public Context context;

    public WindowManager windowManager;

    public LayoutInflater inflater;

    public DoodleView doodleView;

    public ImageView mouseView;

    /**
     * The colour last applied to the mouse view; null while no mouse view is shown.
     */
    public String mouseShape;

    public PositionBean mousePosition;

    public WindowManager.LayoutParams mouseLayoutParams;

    /**
     * Screen position of the overlay window origin, measured after it is laid out.
     */
    public Point offset = new Point();

    /**
     * Value of the single_hand_mode setting ("left" or "right"); empty when the mode is off.
     */
    public String singleHandMode;

    public SingleHandObserver singleHandObserver;

    private MouseDoodleManager(Context context) {
        this.context = context;
        windowManager = WindowManagerProvider.getInstance(context).getWindowManager();
    }

    /**
     * get instance
     *
     * @return MouseDoodleManager
     */
    public static MouseDoodleManager getInstance() {
        if (instance == null) {
            synchronized (MouseDoodleManager.class) {
                if (instance == null) {
                    instance = new MouseDoodleManager(AppEnvironment.windowHelper.getAppContext());
                }
            }
        }
        return instance;
    }

    /**
     * Maps a full-screen point into the shrunk single-hand display in the bottom left or right
     * corner.
     *
     * @param position PositionBean, changed in place
     */
    public void convertPosition(PositionBean position) {
        float shiftX = "right".equals(singleHandMode)
                ? DeviceUtils.getRealScreenWidth(context) * (1 - SINGLE_HAND_SCALE) : 0;
        float shiftY = DeviceUtils.getRealScreenHeight(context) * (1 - SINGLE_HAND_SCALE);
        position.setXp(position.getXp() * SINGLE_HAND_SCALE + shiftX);
        position.setYp(position.getYp() * SINGLE_HAND_SCALE + shiftY);
    }

    /**
     * clear the doodles
     */
    public void clearDoodle() {
        if (doodleView != null) {
            doodleView.clear();
        }
    }

    /**
     * Tints the mouse view with a new colour and moves it to mousePosition.
     *
     * @param color colour text such as "#FF0000"
     */
    public void refreshMouse(String color) {
        if (mouseView == null) {
            return;
        }
        if (!TextUtils.isEmpty(color) && !color.equals(mouseShape)) {
            try {
                mouseView.getDrawable().setTint(Color.parseColor(color));
                mouseShape = color;
            } catch (IllegalArgumentException e) {
                app.util.DeviceUtils.logRdError("MouseDoodleManager", "parse color error");
            }
        }
        showMouseView(mouseLayoutParams);
    }

    /**
     * Places the mouse window at mousePosition, less the measured window offset.
     *
     * @param params the mouse window's layout params
     */
    public void showMouseView(WindowManager.LayoutParams params) {
        if (windowManager == null || mouseView == null || params == null || mousePosition == null) {
            return;
        }
        params.x = (int) mousePosition.getXp() - offset.x;
        params.y = (int) mousePosition.getYp() - offset.y;
        windowManager.updateViewLayout(mouseView, params);
    }
}
