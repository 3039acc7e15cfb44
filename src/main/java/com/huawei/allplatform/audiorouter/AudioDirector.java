/*
 * Picks the audio route mode as external devices are plugged and unplugged and as the user toggles
 * the route. Plugged devices sit in a first-priority list whose last entry is the active one; with
 * the list empty, a second-priority action toggling between 0 and 1 is active instead.
 * devicePlugForChange edits the list and returns the new mode, init rebuilds all state from a mode
 * list, and getAudioRouter and userClickForChange read or swap the active action; a -1 result
 * means nothing to switch.
 */
package com.huawei.allplatform.audiorouter;

import com.huawei.allplatform.utils.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * AudioDirector
 */
public class AudioDirector {

    private static final String TAG = "AudioDirector";

    /**
     * 第一优先级模式列表，如耳机、蓝牙
     */
    private List<AudioAction> mFirstPriorityActions = new ArrayList<AudioAction>();

    /**
     * 第二优先级模式，如扬声器、听筒之间切换
     */
    private AudioAction mSecondPriorityAction;

    /**
     * 默认音频切换模式
     */
    private int mDefaultAudioMode = -1;

    /**
     * 耳机插入消息处理
     *
     * @param plugType the actual plug type
     * @return the actual result
     */
    private int handleInsertPlugin(int plugType) {
        // Matching is by getPluginMode, so an entry the user toggled to 0 or 1 is still found by
        // its device type.
        int index = indexOf(plugType);
        Logger.i(TAG, "handleInsertPlugin : mFirstPriorityActions size = " + mFirstPriorityActions.toString()
            + " index = " + index + " mode  = " + plugType);

        //已在列表中则先移除旧记录
        if (index != -1) {
            try {
                mFirstPriorityActions.remove(index);
            } catch (Exception e) {
                Logger.i(TAG, "handleInsertPlugin : error == " + e.getMessage());
            }
        }

        // 变为新插入设备优先模式（最后优先级）
        AudioAction newAudioActionNotFromList = new AudioAction(plugType, 0);
        // Readers take the last entry, so the newest plug becomes active; e.g. plugging 3 while
        // [2] is listed gives [2, 3] and returns 3.
        mFirstPriorityActions.add(newAudioActionNotFromList);
        return plugType;
    }

    /**
     * Unknown devices give -1. With other devices listed, the removed entry is dropped and the
     * newest remaining one becomes active; with only this device listed, routing falls back to the
     * second-priority action.
     */
    private int handleExtractPlugin(int plugType) {
        int index = indexOf(plugType);
        Logger.i(TAG, "handleExtractPlugin : mFirstPriorityActions = " + mFirstPriorityActions.toString() + " index = "
            + index + " mode  = " + plugType);
        if (index == -1) {
            Logger.i(TAG, "handleExtractPlugin : index = " + index + " must return!!!! ");
            return -1;
        } else if (mFirstPriorityActions.size() > 1) { //列表中有多个设备，说明当前有两个外设，需要取最优先的那个
            mFirstPriorityActions.remove(index);

            AudioAction mAudioAction = mFirstPriorityActions.get(mFirstPriorityActions.size() - 1);

            if (mAudioAction == null) {
                Logger.e(TAG, "mFirstPriorityActions mAudioAction is null");
                return -1;
            }

            // Restores a device the user had toggled away, e.g. (0, 3) becomes (3, 0) and 3 is
            // returned.
            if (mAudioAction.getAudioMode() <= 1) {
                mAudioAction.changeMode();
            }

            Logger.i(TAG, "handleExtractPlugin : actionMode1 = " + mAudioAction.getAudioMode());

            return mAudioAction.getAudioMode();
        } else {  // 列表中只有一个当前拔出的设备
            AudioAction mAudioAction = mFirstPriorityActions.remove(index);

            //第二优先级的强制切换
            AudioAction mSecondAudioAction = mSecondPriorityAction;

            if (mAudioAction == null || mSecondAudioAction == null) {
                Logger.e(TAG, "mFirstPriorityActions mAudioAction is null or secondPriorityAction is null");
                return -1;
            }

            // When a default is set (not -1), the second-priority action is turned to it; e.g.
            // default 1 with (0, 1) swaps to (1, 0).
            if (mDefaultAudioMode != -1 && mSecondAudioAction.getAudioMode() != mDefaultAudioMode) {
                mSecondAudioAction.changeMode();
            }

            Logger.d(TAG, "handleExtractPlugin mDefaultAudioMode : " + mDefaultAudioMode);
            Logger.d(TAG, "handleExtractPlugin mSecondPriorityAction : " + mSecondAudioAction.getAudioMode());

            // -1 is returned when the removed entry was toggled to 0 or 1 and the second-priority
            // mode is 0, e.g. removing (0, 3) while the second-priority action is (0, 1).
            if (mAudioAction.getAudioMode() <= 1
                && (mSecondAudioAction.getAudioMode() == 0)) {
                Logger.i(TAG, "handleExtractPlugin : actionMode2 = -1");
                return -1;
            }

            Logger.i(TAG, "handleExtractPlugin : actionMode3 = " + mSecondAudioAction.getAudioMode());

            return mSecondAudioAction.getAudioMode();
        }
    }

    /**
     * Returns the first match or -1; an entry with both slots at 1 or less has plugged mode 0, so
     * it matches mode 0.
     */
    private synchronized int indexOf(int mode) {
        if (mFirstPriorityActions.isEmpty()) {
            Logger.i(TAG, "indexOf : List is Empty !!");
            return -1;
        }

        for (int i = 0; i < mFirstPriorityActions.size(); i++) {
            if (mFirstPriorityActions.get(i).getPluginMode() == mode) {
                return i;
            }
        }

        return -1;
    }

    /**
     * 设备插入拔出处理，返回当前需要播放模式
     *
     * @param deviceType int 设备类型
     * @param plugType int 1为新插入设备，0为新拔出的设备
     * @return int 需要切换到的模式，-1 为不处理
     */
    public synchronized int devicePlugForChange(int deviceType, int plugType) {
        if (plugType == 1) { //插入
            return handleInsertPlugin(deviceType);
        } else if (plugType == 0) { //拔出
            return handleExtractPlugin(deviceType);
        } else { //不处理
            return -1;
        }
    }

    /**
     * The active action is the last first-priority entry, else the second-priority one, created
     * here if still null. With isForceChange, a device entry toggled to 0 or 1 is swapped back to
     * its device mode, or the second-priority action is swapped to the default when one is set.
     */
    public synchronized int getAudioRouter(boolean isForceChange) {
        AudioAction mAudioAction;

        if (!mFirstPriorityActions.isEmpty()) {
            Logger.i(TAG, "getAudioRouter : mFirstPriorityActions size == " + mFirstPriorityActions.size());
            if (isForceChange && mFirstPriorityActions.get(mFirstPriorityActions.size() - 1).getAudioMode() <= 1) {
                mFirstPriorityActions.get(mFirstPriorityActions.size() - 1).changeMode();
            }
            mAudioAction = mFirstPriorityActions.get(mFirstPriorityActions.size() - 1);
        } else {
            if (mSecondPriorityAction == null) {
                Logger.i(TAG, "getAudioRouter : mSecondPriorityAction == null!! ");
                if (mDefaultAudioMode == 0 || mDefaultAudioMode == -1) {
                    // A default of 0 or unset starts on 0 with 1 in reserve; any other default
                    // starts on 1.
                    mSecondPriorityAction = new AudioAction(0, 1);
                } else {
                    mSecondPriorityAction = new AudioAction(1, 0);
                }
            }

            if (isForceChange && mDefaultAudioMode != -1
                && mSecondPriorityAction.getAudioMode() != mDefaultAudioMode) {
                mSecondPriorityAction.changeMode();
            }
            mAudioAction = mSecondPriorityAction;
        }

        int mode = mAudioAction.getAudioMode();
        Logger.i(TAG, "getAudioRouter : getAudioMode is " + mode);
        return mode;
    }

    /**
     * 初始化
     *
     * @param modes List<Integer>
     * @return int
     */
    public synchronized int init(List<Integer> modes) {
        Logger.i(TAG, "init : mFirstPriorityActions size is " + mFirstPriorityActions.size() + " content = "
            + mFirstPriorityActions.toString());
        // Both priority levels are reset first, so repeated init calls do not accumulate entries.
        if (mFirstPriorityActions.size() > 0) {
            mFirstPriorityActions.clear();
        }
        mSecondPriorityAction = null;

        if (modes != null && !modes.isEmpty()) {
            Logger.i(TAG, "init : inputs is " + modes.toString());
            for (Integer mode : modes) {
                //是否为第二优先级的设备
                if (mode <= 1) {
                    if (mode == 1) {
                        mSecondPriorityAction = new AudioAction(1, 0);
                    } else {
                        mSecondPriorityAction = new AudioAction(0, 1);
                    }
                    continue;
                }

                AudioAction mAudioAction = new AudioAction(mode, 0);
                mFirstPriorityActions.add(mAudioAction);
            }
        } else {
            Logger.i(TAG, "init : inputs is null!!");
        }

        if (mFirstPriorityActions.size() > 1) {
            Logger.i(TAG, "init : mFirstPriorityActions size = " + mFirstPriorityActions.size());
            // The last two entries are swapped; e.g. [3, 2] becomes [2, 3], so the route starts on
            // 3 instead of 2.
            if (mFirstPriorityActions.get(mFirstPriorityActions.size() - 1).getAudioMode() == 2) {
                Collections.swap(mFirstPriorityActions, mFirstPriorityActions.size() - 2,
                    mFirstPriorityActions.size() - 1);
            }
        }

        if (mSecondPriorityAction == null) {
            if (mDefaultAudioMode == 0 || mDefaultAudioMode == -1) {
                mSecondPriorityAction = new AudioAction(0, 1);
            } else {
                mSecondPriorityAction = new AudioAction(1, 0);
            }
        }

        // No forced swap here, so the result is the mode of the last list entry or of the
        // second-priority action; for [1, 3, 2] it is 3.
        int mode = getAudioRouter(false);
        Logger.i(TAG, "init : getAudioMode is " + mode);
        return mode;
    }

    /**
     * Replaces the second-priority action outright, dropping any user toggle: 0 gives (0, 1), and
     * every other value, -1 included, gives (1, 0).
     */
    public void setDefaultAudioMode(int mode) {
        if (mode == 0) {
            mSecondPriorityAction = new AudioAction(0, 1);
        } else {
            mSecondPriorityAction = new AudioAction(1, 0);
        }
        mDefaultAudioMode = mode;
    }

    /**
     * When the list is empty, mSecondPriorityAction must already have been created by init,
     * getAudioRouter or setDefaultAudioMode.
     */
    public synchronized int userClickForChange() {
        AudioAction mAudioAction;
        if (!mFirstPriorityActions.isEmpty()) {
            mAudioAction = mFirstPriorityActions.get(mFirstPriorityActions.size() - 1);
        } else {
            mAudioAction = mSecondPriorityAction;
        }

        // Swaps the active action's slots, e.g. device entry (3, 0) turns to (0, 3) and 0 is
        // returned.
        int mode = mAudioAction.changeMode();

        Logger.i(TAG, "userClickForChange : change mode is " + mode);
        return mode;
    }
}
