/*
 * Keeps two audio route modes, a current one and a background one, and swaps them on request.
 * Modes above 1 count as plugged-device modes: getPluginMode returns whichever slot holds one and
 * getUnPluginMode returns the other slot, both giving 0 when neither slot is above 1.
 */
package com.huawei.allplatform.audiorouter;

/**
 * AudioAction
 */
public class AudioAction {

    /**
     * 当前模式
     */
    private int mAudioMode;

    /**
     * 后台模式，预存切换用
     */
    private int mBackgroundAudioMode;

    public AudioAction(int defaultMode) {
        mAudioMode = defaultMode;
    }

    public AudioAction(int mode, int bgMode) {
        mAudioMode = mode;
        mBackgroundAudioMode = bgMode;
    }

    /**
     * E.g. (0, 1) becomes (1, 0) and 1 is returned.
     */
    public int changeMode() {
        int change = mAudioMode;
        mAudioMode = mBackgroundAudioMode;
        mBackgroundAudioMode = change;
        return mAudioMode;
    }

    public int getAudioMode() {
        return this.mAudioMode;
    }

    public int getPluginMode() {
        if (mAudioMode > 1) {
            return mAudioMode;
        } else if (mBackgroundAudioMode > 1) {
            return mBackgroundAudioMode;
        } else {
            return 0;
        }
    }

    public int getUnPluginMode() {
        if (mAudioMode > 1) {
            return mBackgroundAudioMode;
        } else if (mBackgroundAudioMode > 1) {
            return mAudioMode;
        } else {
            return 0;
        }
    }
}
