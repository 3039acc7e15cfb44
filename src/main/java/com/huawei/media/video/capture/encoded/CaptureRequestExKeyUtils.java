/*
 * Builds custom CaptureRequest keys by reflection and packs per-stream settings into arrays.
 * instance() calls the (String, Class) constructor of CaptureRequest.Key and returns null when
 * reflection fails, so any key constant may be null. The construct and create methods turn a
 * StreamConfig list into a counted array: the first element holds a count, followed by a stream id
 * and its values for each included config. Values come either from fixed getters or from a
 * zero-argument method looked up by name.
 */
package com.huawei.media.video.capture.encoded;

import android.hardware.camera2.CaptureRequest;

import com.huawei.media.video.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CaptureRequestExKeyUtils {
    private static final String TAG = "CaptureRequestExKeyUtils";
    /**
     * Each key is created while the class is initialized; callers must check for null before using
     * one.
     */
    public static final CaptureRequest.Key H264_SVC = instance("com.camera.capture.metadata.h264svc", Integer[].class);

    public static final CaptureRequest.Key VIDEO_AUTO_IFRAMEINTERVAL = instance("com.camera.capture.metadata.iframeInterval", Integer[].class);

    public static final CaptureRequest.Key VIDEO_AUTO_ENCODEBITRATE = instance("com.camera.capture.metadata.encodeBitrate", Integer[].class);

    public static final CaptureRequest.Key VIDEO_AUTO_REQUESTIFRAME = instance("com.camera.capture.metadata.requestIFrame", Byte[].class);

    public static final CaptureRequest.Key VIDEO_AUTO_STREAMRESOLUTION = instance("com.camera.capture.metadata.elementaryStreamResolution", Integer[].class);

    public static final CaptureRequest.Key ODM_META = instance("com.camera.capture.metadata.odmMeta", byte[].class);

    public static final CaptureRequest.Key DYNAMIC_FPS = instance("com.camera.capture.metadata.dynamicFps", Byte[].class);

    public static final CaptureRequest.Key DYNAMIC_FORMAT = instance("com.camera.capture.metadata.dynamicFormat", Integer[].class);

    public static final CaptureRequest.Key VIDEO_BITRATEMODE = instance("com.camera.capture.metadata.bitrateMode", Integer[].class);

    /**
     * Layout is [enabled ? 0 : 1, count, id, op, id, op, ...], with op 1 for "add" in any case and
     * 0 otherwise. Example: ids {3, 5}, "add", enabled true gives {0, 2, 3, 1, 5, 1}. Ids and the
     * count are truncated to a byte, and a null id throws NullPointerException.
     */
    public static Byte[] constructBaseTwoAddTargetTags(String operation, Integer[] targetIds, boolean enabled) {
        int length = targetIds.length;
        Byte[] tags = new Byte[(length * 2) + 2];
        tags[0] = enabled ? (byte) 0 : (byte) 1;
        tags[1] = (byte) length;
        for (int i = 0; i < length; i++) {
            int tagIndex = (i * 2) + 2;
            tags[tagIndex] = (byte) targetIds[i].intValue();
            if ("add".equalsIgnoreCase(operation)) {
                tags[tagIndex + 1] = (byte) 1;
            } else {
                tags[tagIndex + 1] = (byte) 0;
            }
        }
        return tags;
    }

    /**
     * getDeclaredMethod finds only methods declared on the config's own runtime class. Configs
     * whose method returns null are skipped. Example: ids 1, 2, 3 returning 30, null, 15 gives {2,
     * 1, 30, 3, 15}. Returns null for an empty list or any lookup or invoke failure; a non-Integer
     * result throws ClassCastException to the caller.
     */
    public static int[] createIntTagsByMethod(String methodName, List<StreamConfig> list) {
        if (list.size() < 1) return null;
        ArrayList values = new ArrayList();
        // Placeholder slot, overwritten with the number of included configs after the loop.
        values.add(Integer.valueOf(list.size()));
        int count = 0;
        for (StreamConfig streamConfig : list) {
            Object result;
            try {
                Method declaredMethod = streamConfig.getClass().getDeclaredMethod(methodName, new Class[0]);
                result = declaredMethod.invoke(streamConfig);
            } catch (Exception e) {
                LogUtils.e(TAG, "createIntTagsByMethod failed: " + e.getMessage());
                return null;
            }
            if (result != null) {
                count++;
                values.add(Integer.valueOf((int) streamConfig.getStreamId()));
                values.add((Integer) result);
            }
        }
        int[] tags = new int[values.size()];
        for (int j = 0; j < values.size(); j++) {
            tags[j] = ((Integer) values.get(j)).intValue();
        }
        tags[0] = count;
        LogUtils.i(TAG, methodName + " result: " + Arrays.toString(tags));
        return tags;
    }

    /**
     * Every config is included, so the leading count equals the list size. Example: (1, 1280, 720)
     * and (2, 640, 360) give {2, 1, 1280, 720, 2, 640, 360}. An empty list returns null.
     */
    public static int[] constructResolutionTags(List<StreamConfig> list) {
        if (list.size() < 1) return null;
        ArrayList values = new ArrayList();
        values.add(Integer.valueOf(list.size()));
        int count = 0;
        for (StreamConfig streamConfig : list) {
            count++;
            values.add(Integer.valueOf((int) streamConfig.getStreamId()));
            values.add(Integer.valueOf(streamConfig.getCaptureWidth()));
            values.add(Integer.valueOf(streamConfig.getCaptureHeight()));
        }
        int[] tags = new int[values.size()];
        for (int j = 0; j < values.size(); j++) {
            tags[j] = ((Integer) values.get(j)).intValue();
        }
        tags[0] = count;
        LogUtils.i(TAG, "constructResolutionTags result: " + Arrays.toString(tags));
        return tags;
    }

    /**
     * Byte counterpart of createIntTagsByMethod: the method must return a Byte, or the cast throws
     * outside the try. Stream ids are truncated to a byte, and the byte count wraps past 127
     * included configs.
     */
    public static Byte[] constructByteTags(String methodName, List<StreamConfig> streamConfigs) {
        if (streamConfigs.size() < 1) {
            return null;
        }
        byte count = 0;
        ArrayList<Byte> values = new ArrayList<>();
        values.add(Byte.valueOf((byte) streamConfigs.size()));
        for (StreamConfig streamConfig : streamConfigs) {
            Object result = null;
            try {
                Method declaredMethod = streamConfig.getClass().getDeclaredMethod(methodName);
                result = declaredMethod.invoke(streamConfig);
            } catch (Exception e) {
                LogUtils.e(TAG, "constructByteTags failed: " + e.getMessage());
                return null;
            }
            if (result != null) {
                count = (byte) (count + 1);
                values.add(Byte.valueOf((byte) streamConfig.getStreamId()));
                values.add((Byte) result);
            }
        }
        Byte[] tags = new Byte[values.size()];
        for (int i = 0; i < values.size(); i++) {
            tags[i] = values.get(i);
        }
        tags[0] = Byte.valueOf(count);
        LogUtils.i(TAG, methodName + " result: " + Arrays.toString(tags));
        return tags;
    }

    /**
     * Returns {0, target, 1 for "add" in any case, otherwise 0}; target keeps only its low 8 bits,
     * so 260 becomes 4.
     */
    public static Byte[] constructTargetTags(String operation, int target) {
        Byte[] tags = new Byte[3];
        byte zero = (byte) 0;
        tags[0] = zero;
        tags[1] = (byte) target;
        if ("add".equalsIgnoreCase(operation)) {
            tags[2] = (byte) 1;
        } else {
            tags[2] = zero;
        }
        return tags;
    }

    /**
     * Each listed reflection failure is logged and yields null rather than an exception, so a
     * missing constructor leaves the key constant null.
     */
    public static CaptureRequest.Key instance(String name, Class type) {
        try {
            return (CaptureRequest.Key) Class.forName("android.hardware.camera2.CaptureRequest$Key").getConstructor(String.class, Class.class).newInstance(name, type);
        } catch (ClassNotFoundException e) {
            LogUtils.e(TAG, "create key failed: " + e.toString());
            return null;
        } catch (NoSuchMethodException e) {
            LogUtils.e(TAG, "create key failed: " + e.toString());
            return null;
        } catch (IllegalAccessException e) {
            LogUtils.e(TAG, "create key failed: " + e.toString());
            return null;
        } catch (InstantiationException e) {
            LogUtils.e(TAG, "create key failed: " + e.toString());
            return null;
        } catch (InvocationTargetException e) {
            LogUtils.e(TAG, "create key failed: " + e.toString());
            return null;
        }
    }
}
