/*
 * Records which of one user's streams are selected: audio, desktop, main and three middle streams.
 * Each is a boolean flag tied to the user identified by userId.
 */
package com.huawei.rtc.models;

public class HRTCUserStreamType {
    /**
     * The fields are public, so they can be set directly or through the setters. Until set, every
     * flag is false and userId is null.
     */
    public String userId;
    public boolean audio;
    public boolean desktop;
    public boolean main;
    public boolean middle1;
    public boolean middle2;
    public boolean middle3;

    public String getUserId() {
        return userId;
    }

    public boolean isAudio() {
        return audio;
    }

    public boolean isDesktop() {
        return desktop;
    }

    public boolean isMain() {
        return main;
    }

    public boolean isMiddle1() {
        return middle1;
    }

    public boolean isMiddle2() {
        return middle2;
    }

    public boolean isMiddle3() {
        return middle3;
    }

    public void setAudio(boolean audio) {
        this.audio = audio;
    }

    public void setDesktop(boolean desktop) {
        this.desktop = desktop;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    public void setMiddle1(boolean middle1) {
        this.middle1 = middle1;
    }

    public void setMiddle2(boolean middle2) {
        this.middle2 = middle2;
    }

    public void setMiddle3(boolean middle3) {
        this.middle3 = middle3;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
