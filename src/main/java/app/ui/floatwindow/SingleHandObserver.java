/*
 * Content observer that copies the global single_hand_mode setting into
 * MouseDoodleManager.singleHandMode on each change, for convertPosition to read.
 */
package app.ui.floatwindow;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

/**
 * Keeps MouseDoodleManager.singleHandMode in step with the single_hand_mode setting.
 */
public final class SingleHandObserver extends ContentObserver {
    public final MouseDoodleManager manager;

    public final ContentResolver resolver;

    public SingleHandObserver(MouseDoodleManager manager, Handler handler, ContentResolver resolver) {
        super(handler);
        this.manager = manager;
        this.resolver = resolver;
    }

    @Override
    public void onChange(boolean selfChange) {
        // The setting is read afresh rather than taken from the change notice. In convertPosition,
        // a null value (an absent setting) gives no x shift, and so does any value but "right".
        manager.singleHandMode = Settings.Global.getString(resolver, "single_hand_mode");
        app.util.DeviceUtils.logRdInfo("MouseDoodleManager", "single hand mode: " + manager.singleHandMode);
    }
}
