/*
 * Answers questions about the device's MediaCodec components: whether an encoder or decoder exists
 * for a MIME type, and which profile/levels and color formats it reports. Each query first calls
 * init, which returns early when inited is true and otherwise rebuilds the shared codecInfos list
 * from MediaCodecList. The query then scans that list for the first codec of the requested
 * direction that lists the exact MIME string. dumpCodecInfo runs every query for AVC and HEVC and
 * logs the results, and isProfileLevelSupported searches an array such as the one
 * getSupportedProfileLevel returns.
 */
package com.huawei.videoengine.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecList;

import com.huawei.videoengine.LogUtils;

import java.util.LinkedList;
import java.util.List;

public class MediaCodecUtils
{
    public static final String TAG = "hme_engine_java[MCUtil]";

    /**
     * Filled by init with every codec MediaCodecList reports, in index order; it is null until
     * init first runs, which is why each query method calls init before iterating it.
     */
    public static List<MediaCodecInfo> codecInfos = null;
    /**
     * init returns immediately when this is true, leaving codecInfos as it is.
     */
    public static boolean inited = false;
    /**
     * Shared zero-length results returned when no codec matches, so callers get an empty array
     * rather than null.
     */
    public static final int[] emptyIntArray = new int[0];
    public static final CodecProfileLevel[] emptyProfileLevelArray = new CodecProfileLevel[0];

    public static class MimeTypes {
        public static final String VIDEO_HEVC = "video/hevc";
        public static final String VIDEO_AVC = "video/avc";
    }

    public enum CodecType {
        ENCODER,
        DECODER,
    }

    public static void dumpCodecInfo() {
        LogUtils.logger.i(TAG, "video/avc encoder is supported: " + isCodecSupported(CodecType.ENCODER, MimeTypes.VIDEO_AVC));
        LogUtils.logger.i(TAG, "video/avc decoder is supported: " + isCodecSupported(CodecType.DECODER, MimeTypes.VIDEO_AVC));
        LogUtils.logger.i(TAG, "video/hevc encoder is supported: " + isCodecSupported(CodecType.ENCODER, MimeTypes.VIDEO_HEVC));
        LogUtils.logger.i(TAG, "video/hevc decoder is supported: " + isCodecSupported(CodecType.DECODER, MimeTypes.VIDEO_HEVC));

        for (CodecProfileLevel profileLevel : getSupportedProfileLevel(CodecType.ENCODER, MimeTypes.VIDEO_AVC)) {
            LogUtils.logger.i(TAG, "support video/avc encoder profile:" + profileLevel.profile + ", level:" + profileLevel.level);
        }
        for (CodecProfileLevel profileLevel : getSupportedProfileLevel(CodecType.DECODER, MimeTypes.VIDEO_AVC)) {
            LogUtils.logger.i(TAG, "support video/avc decoder profile:" + profileLevel.profile + ", level:" + profileLevel.level);
        }

        for (CodecProfileLevel profileLevel : getSupportedProfileLevel(CodecType.ENCODER, MimeTypes.VIDEO_HEVC)) {
            LogUtils.logger.i(TAG, "support video/hevc encoder profile:" + profileLevel.profile + ", level:" + profileLevel.level);
        }
        for (CodecProfileLevel profileLevel : getSupportedProfileLevel(CodecType.DECODER, MimeTypes.VIDEO_HEVC)) {
            LogUtils.logger.i(TAG, "support video/hevc decoder profile:" + profileLevel.profile + ", level:" + profileLevel.level);
        }

        for (int colorFormat : getSupportedColorFormats(CodecType.ENCODER, MimeTypes.VIDEO_AVC)) {
            LogUtils.logger.i(TAG, "video/avc encoder support color: " + colorFormat);
        }
        for (int colorFormat : getSupportedColorFormats(CodecType.ENCODER, MimeTypes.VIDEO_HEVC)) {
            LogUtils.logger.i(TAG, "video/hevc encoder support color: " + colorFormat);
        }
    }

    /**
     * True as soon as any codec of the requested direction lists mimeType; the comparison is exact
     * and case-sensitive, so "Video/AVC" would not match "video/avc".
     */
    public static boolean isCodecSupported(CodecType codecType, String mimeType) {
        init();

        for (MediaCodecInfo codecInfo : codecInfos) {
            // Skips codecs whose direction differs from codecType: an encoder is kept only for
            // ENCODER, a decoder only for DECODER.
            if (codecInfo.isEncoder() ? (codecType != CodecType.ENCODER) : (codecType != CodecType.DECODER)) {
                continue;
            }
            for (String supportedType : codecInfo.getSupportedTypes()) {
                if (supportedType.equals(mimeType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the profile/level array of the first matching codec only; other codecs supporting
     * the same type are not consulted, so the result is not a union across codecs.
     */
    public static CodecProfileLevel[] getSupportedProfileLevel(CodecType codecType, String mimeType) {
        init();

        for (MediaCodecInfo codecInfo : codecInfos) {
            if (codecInfo.isEncoder() ? (codecType != CodecType.ENCODER) : (codecType != CodecType.DECODER)) {
                continue;
            }
            for (String supportedType : codecInfo.getSupportedTypes()) {
                if (supportedType.equals(mimeType)) {
                    CodecCapabilities caps = codecInfo.getCapabilitiesForType(mimeType);
                    return caps.profileLevels;
                }
            }
        }

        return emptyProfileLevelArray;
    }

    /**
     * Like getSupportedProfileLevel, this stops at the first matching codec and returns its
     * colorFormats array, or the shared emptyIntArray when none matches.
     */
    public static int[] getSupportedColorFormats(CodecType codecType, String mimeType) {
        init();

        for (MediaCodecInfo codecInfo : codecInfos) {
            if (codecInfo.isEncoder() ? (codecType != CodecType.ENCODER) : (codecType != CodecType.DECODER)) {
                continue;
            }
            for (String supportedType : codecInfo.getSupportedTypes()) {
                if (supportedType.equals(mimeType)) {
                    CodecCapabilities caps = codecInfo.getCapabilitiesForType(mimeType);
                    return caps.colorFormats;
                }
            }
        }

        return emptyIntArray;
    }

    /**
     * Needs an exact match on both profile and level, and an empty array yields false; with a
     * single entry {profile 1, level 8}, asking for profile 1 at level 16 returns false.
     */
    public static boolean isProfileLevelSupported(CodecProfileLevel[] codecProfileLevels,
            int soughtProfile, int soughtLevel) {
        for (CodecProfileLevel profileLevel : codecProfileLevels) {
            if (profileLevel.profile == soughtProfile && profileLevel.level == soughtLevel) {
                return true;
            }
        }
        return false;
    }

    public static void init() {
        if (inited) {
            return;
        }

        // A fresh list replaces any previous one, so repeated runs do not accumulate duplicate
        // entries.
        codecInfos = new LinkedList<>();
        int count = MediaCodecList.getCodecCount();
        for (int i=0; i<count; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            MediaCodecUtils.codecInfos.add(info);
        }
    }
}
