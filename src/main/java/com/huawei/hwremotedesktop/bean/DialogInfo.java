/*
 * Carries the text and flags for a dialog; each span entry pairs a piece of content with a URL,
 * and the three boolean flags default to false.
 */
package com.huawei.hwremotedesktop.bean;

import lombok.Data;

import java.util.List;

@Data
public class DialogInfo {

    private String title;

    private String content;

    private String confirmText;

    private String cancelText;

    private String spanContent;

    private List<SpanInfo> spanInfoList;

    private boolean isSetSpan = false;

    private boolean isWarning = false;

    private boolean isOverlay = false;

    @Data
    public static class SpanInfo {

        private String content;

        private String spanUrl;
    }
}
