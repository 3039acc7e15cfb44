/*
 * Answers codec capability questions from a cached copy of MediaCodecList. Every query calls init
 * first, which fills the static list once, so callers need no setup. Each query walks the list in
 * index order and skips codecs of the other CodecType. It then uses the first codec whose
 * supported types equal the MIME string, so capability arrays describe that one codec only.
 * dumpCodecInfo logs these answers for AVC and HEVC.
 */
package com.huawei.media.video.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.huawei.media.video.LogUtils;

import java.util.LinkedList;
import java.util.List;

public class MediaCodecUtils {
    private static final String TAG = "hme_engine_java[MCUtil]";

    /**
     * Shared zero-length results for the no-match case, so callers can loop over the result
     * without a null check.
     */
    private static final int[] EMPTY_INT_ARRAY = new int[0];

    private static final MediaCodecInfo.CodecProfileLevel[] EMPTY_PROFI_LELEVELARRAY =
            new MediaCodecInfo.CodecProfileLevel[0];

    /**
     * Filled by init in MediaCodecList index order, and null until the first init call.
     */
    private static List<MediaCodecInfo> codecInfos;

    private static boolean inited = false;

    public static class MimeTypes {
        public static final String VIDEO_AVC = "video/avc";
        public static final String VIDEO_HEVC = "video/hevc";
    }

    public static enum CodecType {
        ENCODER,
        DECODER
    }

    /**
     * Later calls return at once, so the cache reflects the codecs present at the first call.
     */
    public static void init() {
        if (inited) {
            return;
        }
        codecInfos = new LinkedList<>();
        int count = MediaCodecList.getCodecCount();
        for (int i = 0; i < count; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            codecInfos.add(codecInfo);
        }
        inited = true;
    }

    /**
     * Returns true as soon as any codec of the requested kind lists mimeType. The match uses
     * equals, so it is exact and case-sensitive.
     */
    public static boolean isCodecSupported(CodecType codecType, String mimeType) {
        init();
        for (MediaCodecInfo codecInfo : codecInfos) {
            CodecType curType = codecInfo.isEncoder() ? CodecType.ENCODER : CodecType.DECODER;
            if (curType != codecType) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equals(mimeType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Needs an exact profile and level pair, so a higher level than the one asked for does not
     * count. An empty array gives false.
     */
    public static boolean isProfileLevelSupported(MediaCodecInfo.CodecProfileLevel[] profileLevels, int profile, int level) {
        for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
            if (profileLevel.profile == profile && profileLevel.level == level) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the profile levels of the first matching codec only, not a union, so another codec
     * of the same kind may support more. Returns the shared empty array when nothing matches.
     */
    public static MediaCodecInfo.CodecProfileLevel[] getSupportedProfileLevel(CodecType codecType, String mimeType) {
        init();
        for (MediaCodecInfo codecInfo : codecInfos) {
            CodecType curType = codecInfo.isEncoder() ? CodecType.ENCODER : CodecType.DECODER;
            if (curType != codecType) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equals(mimeType)) {
                    return codecInfo.getCapabilitiesForType(mimeType).profileLevels;
                }
            }
        }
        return EMPTY_PROFI_LELEVELARRAY;
    }

    /**
     * Uses the same first-match lookup as getSupportedProfileLevel and returns that codec's color
     * format constants, or the shared empty array.
     */
    public static int[] getSupportedColorFormats(CodecType codecType, String mimeType) {
        init();
        for (MediaCodecInfo codecInfo : codecInfos) {
            CodecType curType = codecInfo.isEncoder() ? CodecType.ENCODER : CodecType.DECODER;
            if (curType != codecType) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equals(mimeType)) {
                    return codecInfo.getCapabilitiesForType(mimeType).colorFormats;
                }
            }
        }
        return EMPTY_INT_ARRAY;
    }

    /**
     * Logs support flags for all four kind and MIME pairs and the profile and level pairs of each.
     * Color formats are logged for encoders only.
     */
    public static void dumpCodecInfo() {
        String mimeType = MimeTypes.VIDEO_AVC;
        LogUtils.i(TAG, "video/avc encoder is supported: " + isCodecSupported(CodecType.ENCODER, MimeTypes.VIDEO_AVC));
        LogUtils.i(TAG, "video/avc decoder is supported: " + isCodecSupported(CodecType.DECODER, MimeTypes.VIDEO_AVC));
        LogUtils.i(TAG, "video/hevc encoder is supported: " + isCodecSupported(CodecType.ENCODER, MimeTypes.VIDEO_HEVC));
        LogUtils.i(TAG, "video/hevc decoder is supported: " + isCodecSupported(CodecType.DECODER, MimeTypes.VIDEO_HEVC));
        MediaCodecInfo.CodecProfileLevel[] profileLevels = getSupportedProfileLevel(CodecType.ENCODER, MimeTypes.VIDEO_AVC);
        for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
            LogUtils.i(TAG, "support " + mimeType + " encoder profile:" + profileLevel.profile + ", level:" + profileLevel.level);
        }
        mimeType = MimeTypes.VIDEO_AVC;
        profileLevels = getSupportedProfileLevel(CodecType.DECODER, MimeTypes.VIDEO_AVC);
        for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
            LogUtils.i(TAG, "support " + mimeType + " decoder profile:" + profileLevel.profile + ", level:" + profileLevel.level);
        }

        mimeType = MimeTypes.VIDEO_HEVC;
        profileLevels = getSupportedProfileLevel(CodecType.ENCODER, MimeTypes.VIDEO_HEVC);
        for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
            LogUtils.i(TAG, "support " + mimeType + " encoder profile:" + profileLevel.profile + ", level:" + profileLevel.level);
        }
        mimeType = MimeTypes.VIDEO_HEVC;
        profileLevels = getSupportedProfileLevel(CodecType.DECODER, MimeTypes.VIDEO_HEVC);
        for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
            LogUtils.i(TAG, "support " + mimeType + " decoder profile:" + profileLevel.profile + ", level:" + profileLevel.level);
        }

        int[] colors = getSupportedColorFormats(CodecType.ENCODER, MimeTypes.VIDEO_AVC);
        for (int color : colors) {
            LogUtils.i(TAG, "video/avc encoder support color: " + color);
        }
        colors = getSupportedColorFormats(CodecType.ENCODER, MimeTypes.VIDEO_HEVC);
        for (int color : colors) {
            LogUtils.i(TAG, "video/hevc encoder support color: " + color);
        }
    }
}
