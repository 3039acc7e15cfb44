/*
 * Produces several encoded video streams from one Camera2 capture session, each written into its
 * own ImageReader and steered through vendor capture-request keys. setEncodeParams stores the
 * requested resolutions; buildCaptureRequest turns them into StreamConfig entries whose stream id
 * is the resolution's index, builds one reader per entry and sets the starting tags, and
 * buildOutputSurfaces hands the reader surfaces to the session. Per-stream calls find their
 * StreamConfig by original resolution, update it, and, when a session exists, write a tag into
 * mPreviewBuilder and reissue the repeating request. Without a session, adds and removes wait in
 * lists that the session callbacks drain, all under mCaptureSessionLock.
 */
package com.huawei.media.video.capture.encoded;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.huawei.media.video.JNIBridge;
import com.huawei.media.video.LogUtils;
import com.huawei.media.video.capture.Camera2VideoCaptureImpl;
import com.huawei.media.video.capture.StreamResolution;
import com.huawei.media.video.render.ViECustomSurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HWMCamera2VideoCaptureImpl extends Camera2VideoCaptureImpl
{
    /**
     * Value of capabilityType that switches to sorted id-set target tags and makes setEncodeType a
     * no-op; the code compares against the literal 1.
     */
    private static final int CAP_TYPE_B2 = 1;
    private static final int IMAGEREADER_MAX_IMAGES = 2;
    /**
     * Matches the code passed to notifyCapFail when CaptureStateCallback reports a failed
     * configuration.
     */
    private static final int OPEN_CAMERA_FAIL = 5;
    /**
     * The session flag values: sessionCfgFlag starts at -1 and becomes 0 or 1 in
     * CaptureStateCallback.
     */
    private static final int SESSION_CFG_FAIL = 0;
    private static final int SESSION_CFG_INIT = -1;
    private static final int SESSION_CFG_SUCCESS = 1;
    /**
     * Time of the last add or remove request, read by delayProtect; starting at 0 means the first
     * change never sleeps.
     */
    private long baseTimestamp;
    /**
     * Indexed by stream id and parallel to imageReaders; slots for ids with no config stay null.
     */
    private Camera2EncodedImageReader[] camera2EncodedImageReaders;
    private int capabilityType;
    private ViECustomSurfaceView cusSurfaceView;
    /**
     * Replaced in setEncodeParams by the highest requested frame rate, or 30 again when every rate
     * is 0.
     */
    private int defaultFps = 30;
    /**
     * Bit n set means stream n must get its encode type, frame rate and bitrate re-sent when it is
     * next added; for example streams 0 and 2 give 5.
     */
    private int encodeTypeChange;
    private int format;
    private ImageReader[] imageReaders;
    /**
     * Set once setEncodeParams receives a non-null array; until then buildCaptureRequest and
     * buildOutputSurfaces do nothing.
     */
    private boolean isOutputEncodedStream = false;
    /**
     * Used only when capabilityType is 1: the ids currently added, resent as a whole on every add.
     */
    private HashSet<Integer> streamIds = new HashSet<>();
    /**
     * Rebuilt from streamResolutions by createMultiEncodedStreamConfig; each public per-stream
     * call searches it by original resolution.
     */
    private List<StreamConfig> streamConfigs = new ArrayList<>();
    private StreamResolution[] streamResolutions;
    private SurfaceHolder surfaceHolder;
    private int sessionCfgFlag = -1;
    private volatile int reConfigTryCnt = 0;
    /**
     * Incremented through updateConfigCnt after every completed CaptureStateCallback, whether
     * configuration succeeded or failed.
     */
    public volatile int configCnt = 0;
    /**
     * Stream ids queued while no session exists; an id is never in both lists, since a queued add
     * and remove cancel each other.
     */
    public List<Integer> waitingAddStreamList = new ArrayList<>();
    public List<Integer> waitingRemoveStreamList = new ArrayList<>();

    public HWMCamera2VideoCaptureImpl(long nativeClassInstance)
    {
        // The native handle is later passed to each encoded reader and to the JNIBridge
        // notifications.
        super(nativeClassInstance);
    }

    /**
     * Attaches one stream to the live session: the reader is told first, its surface becomes a
     * request target, capability-specific tags are set and the request is reissued. Every caller
     * holds mCaptureSessionLock and the reader slot for the id must already exist.
     */
    private void addStream(StreamConfig streamConfig)
    {
        int originWidth = streamConfig.getOriginWidth();
        int originHeight = streamConfig.getOriginHeight();
        LogUtils.i("hme_engine_java[cam2]", "originWidth:" + originWidth + ", originHeight:" + originHeight + ", streamId:" + streamConfig.getStreamId());
        this.camera2EncodedImageReaders[streamConfig.getStreamId()].addStream();
        this.mPreviewBuilder.addTarget(this.imageReaders[streamConfig.getStreamId()].getSurface());
        // With capability 1 the tag lists every added id, not only the new one, so the set is
        // updated before building it.
        if (this.capabilityType == 1)
        {
            this.streamIds.add(Integer.valueOf(streamConfig.getStreamId()));
            LogUtils.i("hme_engine_java[cam2]", "[addStream] print all streamId:" + this.streamIds.toString());
            // HashSet order is unspecified, so the ids are sorted; adding 2 to {0} sends ids 0 and
            // 2 in that order.
            Integer[] sortedStreamIds = this.streamIds.toArray(new Integer[0]);
            Arrays.sort(sortedStreamIds);
            this.mPreviewBuilder.set(CaptureRequestExKeyUtils.ODM_META, CaptureRequestExKeyUtils.constructBaseTwoAddTargetTags("add", sortedStreamIds, true));
            // This only writes the resolution tag into the builder; resetCaptureRequest below
            // sends it together with the target tag.
            setResolutionWithoutRepeating(sortedStreamIds);
        }
        else
        {
            delayProtect("addStream", streamConfig);
            this.mPreviewBuilder.set(CaptureRequestExKeyUtils.ODM_META, CaptureRequestExKeyUtils.constructTargetTags("add", streamConfig.getStreamId()));
            // Layout is count, id, width, height; stream 1 at 1280x720 gives {1, 1, 1280, 720}.
            this.mPreviewBuilder.set(CaptureRequestExKeyUtils.VIDEO_AUTO_STREAMRESOLUTION, new int[] { 1, streamConfig.getStreamId(), originWidth, originHeight });
        }
        // Target and tag changes only reach the camera when a new repeating request is built from
        // the builder.
        resetCaptureRequest();
        // Stamped after the request is sent so the next add or remove is measured from this
        // change.
        this.baseTimestamp = System.currentTimeMillis();
        LogUtils.i("hme_engine_java[cam2]", "streamConfig streamId:" + streamConfig.getStreamId() + ", mEncodeTypeChange:" + this.encodeTypeChange);
        // Tests this stream's bit; with encodeTypeChange 5, stream 2 gives 5 & 4 = 4, true, and
        // stream 1 gives 0, false.
        boolean isEncodeChange = (this.encodeTypeChange & 1 << streamConfig.getStreamId()) > 0;
        LogUtils.i("hme_engine_java[cam2]", "isEncodeChange:" + isEncodeChange);
        if (isEncodeChange)
        {
            if (streamConfig.isFirstTimeAddStream())
            {
                // a freshly added stream gets its new encode parameters after a short delay
                final Timer updateTimer = new Timer();
                updateTimer.schedule(new UpdateTask(originWidth, originHeight, streamConfig)
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            super.run();
                        }
                        finally
                        {
                            updateTimer.cancel();
                        }
                    }
                }, 1000L);
            }
            else
            {
                // A stream added again after its first time gets the parameters at once.
                updateParams(originWidth, originHeight, streamConfig);
            }
        }
        // Cleared only after the delayed update is scheduled, so the first-time check above sees
        // the old value.
        streamConfig.setStarted(true);
        streamConfig.setFirstTimeAddStream(false);
    }

    /**
     * Applies adds queued while no session existed; ids whose config vanished are skipped, and the
     * list is emptied either way.
     */
    private void addWaitingStreams()
    {
        synchronized (this.mCaptureSessionLock)
        {
            LogUtils.i("hme_engine_java[cam2]", "addWaitingStreams enter, waitingAddStreamList: " + this.waitingAddStreamList.toString());
            int i = 0;
            while (i < this.waitingAddStreamList.size())
            {
                // Queued ids are stream ids, so the config is found by id.
                StreamConfig streamConfig = findStreamCfgByStreamId(this.waitingAddStreamList.get(i).intValue(), this.streamConfigs);
                if (streamConfig != null) {
                    addStream(streamConfig);
                }
                i += 1;
            }
            this.waitingAddStreamList.clear();
            return;
        }
    }

    /**
     * Entries with zero width get no config, so stream ids can have gaps; for widths 1280, 0, 320
     * the configs get ids 0 and 2. Every config shares format and defaultFps, so setEncodeParams
     * must set those first.
     */
    private void createMultiEncodedStreamConfig()
    {
        LogUtils.i("hme_engine_java[cam2]", "createMultiEncodedStreamConfig.");
        this.streamConfigs.clear();
        int i = 0;
        while (i < this.streamResolutions.length)
        {
            LogUtils.i("hme_engine_java[cam2]", "add streamResolution w: " + this.streamResolutions[i].getWidth() + ", h: " + this.streamResolutions[i].getHeight() + ", frameRate:" + this.streamResolutions[i].getFrameRate() + ", bitRate:" + this.streamResolutions[i].getBitRate() + ", iFrameInterval:" + this.streamResolutions[i].getIFrameInterval());
            if (this.streamResolutions[i].getWidth() > 0)
            {
                // svcMode depends only on capabilityType, so all streams share the same value.
                int svcMode = this.capabilityType == 1 ? 0 : 3;
                this.streamConfigs.add(new StreamConfig(i, this.streamResolutions[i].getBitRate(), this.streamResolutions[i].getWidth(), this.streamResolutions[i].getHeight(), this.format, this.defaultFps, this.streamResolutions[i].getIFrameInterval(), 1, svcMode));
            }
            i += 1;
        }
    }

    /**
     * Arrays are sized by the largest stream id plus one; ids 0 and 2 give length 3 with slot 1
     * null, and an empty list gives empty arrays.
     */
    private void createMultiImageReadersByStreamConfig(List<StreamConfig> streamConfigList)
    {
        LogUtils.i("hme_engine_java[cam2]", "createMultiImageReadersByStreamConfig.");
        int size = 0;
        for (StreamConfig streamConfig : streamConfigList)
        {
            size = Math.max(size, streamConfig.getStreamId() + 1);
        }
        this.camera2EncodedImageReaders = new Camera2EncodedImageReader[size];
        this.imageReaders = new ImageReader[size];
        int i = 0;
        while (i < streamConfigList.size())
        {
            // Each reader is built with its stream id as its id and stored at that index, and 2 is
            // the IMAGEREADER_MAX_IMAGES value. Ids skipped by gaps leave null slots.
            int streamId = streamConfigList.get(i).getStreamId();
            this.camera2EncodedImageReaders[streamId] = new Camera2EncodedImageReader(streamConfigList.get(i).getCaptureWidth(), streamConfigList.get(i).getCaptureHeight(), streamConfigList.get(i).getFormat(), streamId, 2, true, this.mNativeClassInstance);
            // run() yields the ImageReader whose surface is later handed to the session and added
            // as a target.
            this.imageReaders[streamId] = this.camera2EncodedImageReaders[streamId].run();
            i += 1;
        }
    }

    // keeps consecutive stream changes at least 60 ms apart
    private void delayProtect(String action, StreamConfig streamConfig)
    {
        // Sleeps a full 60 ms rather than the remainder, so a change 20 ms after the last one ends
        // about 80 ms after it.
        if (System.currentTimeMillis() - this.baseTimestamp < 60L)
        {
            try
            {
                Thread.sleep(60L);
                LogUtils.i("hme_engine_java[cam2]", action + " resolution: " + streamConfig.getOriginWidth() + ", " + streamConfig.getOriginHeight() + ". need sleep 60ms");
            }
            catch (Exception e)
            {
                // An interrupted sleep is only logged and the change goes ahead without the pause.
                LogUtils.e("hme_engine_java[cam2]", action + " delay failed, " + e.toString());
            }
        }
    }

    /**
     * Linear search returning the first config with that id, or null after logging.
     */
    private StreamConfig findStreamCfgByStreamId(int streamId, List<StreamConfig> streamConfigList)
    {
        for (StreamConfig streamConfig : streamConfigList)
        {
            if (streamConfig.getStreamId() == streamId) {
                return streamConfig;
            }
        }
        LogUtils.e("hme_engine_java[cam2]", "Can not find corresponding streamConfig by id:" + streamId);
        return null;
    }

    /**
     * Matches on original size, not capture size, so callers must pass the size given to
     * setEncodeParams even after setResolution changed the capture size; two configs with the same
     * size resolve to the first.
     */
    private StreamConfig getStreamConfigByResolution(int width, int height, List<StreamConfig> streamConfigList)
    {
        for (StreamConfig streamConfig : streamConfigList)
        {
            if ((streamConfig.getOriginWidth() == width) && (streamConfig.getOriginHeight() == height)) {
                return streamConfig;
            }
        }
        LogUtils.e("hme_engine_java[cam2]", "Can not find corresponding streamConfig by input resolution.w:" + width + ",h:" + height);
        return null;
    }

    /**
     * Detaches a stream: the surface stops being a target, tags are set, the request is reissued,
     * and only then is the reader told. Callers hold mCaptureSessionLock.
     */
    private void removeStream(StreamConfig streamConfig)
    {
        this.mPreviewBuilder.removeTarget(this.imageReaders[streamConfig.getStreamId()].getSurface());
        if (this.capabilityType == 1)
        {
            LogUtils.i("hme_engine_java[cam2]", "[removeStream] remove streamId:" + streamConfig.getStreamId());
            this.streamIds.remove(Integer.valueOf(streamConfig.getStreamId()));
            // Unlike addStream, the capability 1 remove tag carries only the removed id.
            Integer[] removedStreamIds = { Integer.valueOf(streamConfig.getStreamId()) };
            this.mPreviewBuilder.set(CaptureRequestExKeyUtils.ODM_META, CaptureRequestExKeyUtils.constructBaseTwoAddTargetTags("remove", removedStreamIds, true));
        }
        else
        {
            delayProtect("removeStream", streamConfig);
            this.mPreviewBuilder.set(CaptureRequestExKeyUtils.ODM_META, CaptureRequestExKeyUtils.constructTargetTags("remove", streamConfig.getStreamId()));
        }
        resetCaptureRequest();
        this.baseTimestamp = System.currentTimeMillis();
        // Cleared before the reader call so later parameter setters treat this stream as stopped.
        streamConfig.setStarted(false);
        this.camera2EncodedImageReaders[streamConfig.getStreamId()].removeStream();
    }

    /**
     * Applies removes queued while no session existed, then empties the list.
     */
    private void removeWaitingStreams()
    {
        synchronized (this.mCaptureSessionLock)
        {
            LogUtils.i("hme_engine_java[cam2]", "removeWaitingStreams enter, waitingRemoveStreamList: " + this.waitingRemoveStreamList.toString());
            int i = 0;
            while (i < this.waitingRemoveStreamList.size())
            {
                StreamConfig streamConfig = findStreamCfgByStreamId(this.waitingRemoveStreamList.get(i).intValue(), this.streamConfigs);
                if (streamConfig != null) {
                    removeStream(streamConfig);
                }
                i += 1;
            }
            this.waitingRemoveStreamList.clear();
            return;
        }
    }

    /**
     * Resends every started stream's resolution, frame rate, pending I-frame flag, bitrate and
     * format in one request. Each list holds id-prefixed pairs or triples and gets the stream
     * count put in front, so two started streams 0 and 2 give resolution values 2, 0, w0, h0, 2,
     * w2, h2.
     */
    private void resetBypassStream()
    {
        synchronized (this.mCaptureSessionLock)
        {
            LogUtils.i("hme_engine_java[cam2]", "Enter resetBypassStreamTags");
            if (this.mCaptureSession == null)
            {
                LogUtils.i("hme_engine_java[cam2]", "[resetBypassStreamTags] mCaptureSession is null, execute later");
                return;
            }
            ArrayList<Integer> resolutionValues = new ArrayList<>();
            ArrayList<Byte> frameRateValues = new ArrayList<>();
            ArrayList<Byte> requestIFrameValues = new ArrayList<>();
            ArrayList<Integer> bitrateValues = new ArrayList<>();
            ArrayList<Integer> formatValues = new ArrayList<>();
            int startedCount = 0;
            for (int i = 0; i < this.streamConfigs.size(); i++)
            {
                StreamConfig streamConfig = this.streamConfigs.get(i);
                if (streamConfig.isStarted())
                {
                    startedCount += 1;
                    resolutionValues.add(Integer.valueOf(streamConfig.getStreamId()));
                    resolutionValues.add(Integer.valueOf(streamConfig.getCaptureWidth()));
                    resolutionValues.add(Integer.valueOf(streamConfig.getCaptureHeight()));
                    // Stream id and fps are cast to byte for the byte-valued tags, so values above
                    // 127 wrap.
                    frameRateValues.add(Byte.valueOf((byte)streamConfig.getStreamId()));
                    frameRateValues.add(Byte.valueOf((byte)streamConfig.getFps()));
                    requestIFrameValues.add(Byte.valueOf((byte)streamConfig.getStreamId()));
                    requestIFrameValues.add(Byte.valueOf(streamConfig.getRequestIFrame() ? (byte)1 : (byte)0));
                    // The pending flag is consumed here, so a request made while no session
                    // existed is sent once.
                    streamConfig.setRequestIFrame(false);
                    bitrateValues.add(Integer.valueOf(streamConfig.getStreamId()));
                    bitrateValues.add(Integer.valueOf(streamConfig.getRealBitrate()));
                    formatValues.add(Integer.valueOf(streamConfig.getStreamId()));
                    // Format 0 is sent as 40961 and any other format as 40962, the same mapping
                    // setEncodeType uses.
                    formatValues.add(Integer.valueOf(streamConfig.getFormat() == 0 ? 40961 : 40962));
                }
            }
            // With nothing started no tag is set and no request is reissued.
            if (startedCount == 0)
            {
                LogUtils.i("hme_engine_java[cam2]", "no BypassStream started, resetBypassStreamTags return");
                return;
            }
            // The count goes in front only after the loop, once the number of started streams is
            // known.
            resolutionValues.add(0, Integer.valueOf(startedCount));
            frameRateValues.add(0, Byte.valueOf((byte)startedCount));
            requestIFrameValues.add(0, Byte.valueOf((byte)startedCount));
            bitrateValues.add(0, Integer.valueOf(startedCount));
            formatValues.add(0, Integer.valueOf(startedCount));
            Integer[] resolutionTagValue = resolutionValues.toArray(new Integer[0]);
            LogUtils.i("hme_engine_java[cam2]", "resolutionTagValue: " + Arrays.toString(resolutionTagValue));
            this.mPreviewBuilder.set(CaptureRequestExKeyUtils.VIDEO_AUTO_STREAMRESOLUTION, resolutionTagValue);
            LogUtils.i("hme_engine_java[cam2]", "frameRateValue: " + Arrays.toString(resolutionTagValue));
            this.mPreviewBuilder.set(CaptureRequestExKeyUtils.DYNAMIC_FPS, frameRateValues.toArray(new Byte[0]));
            Byte[] requestIFrameValue = requestIFrameValues.toArray(new Byte[0]);
            LogUtils.i("hme_engine_java[cam2]", "requestIFrameValue: " + Arrays.toString(requestIFrameValue));
            this.mPreviewBuilder.set(CaptureRequestExKeyUtils.VIDEO_AUTO_REQUESTIFRAME, requestIFrameValue);
            Integer[] bitrateTagValue = bitrateValues.toArray(new Integer[0]);
            LogUtils.i("hme_engine_java[cam2]", "resolutionTagValue: " + Arrays.toString(bitrateTagValue));
            this.mPreviewBuilder.set(CaptureRequestExKeyUtils.VIDEO_AUTO_ENCODEBITRATE, bitrateTagValue);
            Integer[] formatTagValue = formatValues.toArray(new Integer[0]);
            LogUtils.i("hme_engine_java[cam2]", "resolutionTagValue: " + Arrays.toString(formatTagValue));
            this.mPreviewBuilder.set(CaptureRequestExKeyUtils.DYNAMIC_FORMAT, formatTagValue);
            resetCaptureRequest();
            return;
        }
    }

    /**
     * Resends the capture sizes of all started streams with a leading count; called from
     * setResolution after it checked the stream is started and a session exists.
     */
    private void resetBypassStreamResolution()
    {
        LogUtils.i("hme_engine_java[cam2]", "Enter resetBypassStreamResolution");
        ArrayList<Integer> resolutionValues = new ArrayList<>();
        int startedCount = 0;
        int i = 0;
        while (i < this.streamConfigs.size())
        {
            StreamConfig streamConfig = this.streamConfigs.get(i);
            if (streamConfig.isStarted())
            {
                startedCount += 1;
                resolutionValues.add(Integer.valueOf(streamConfig.getStreamId()));
                resolutionValues.add(Integer.valueOf(streamConfig.getCaptureWidth()));
                resolutionValues.add(Integer.valueOf(streamConfig.getCaptureHeight()));
            }
            i += 1;
        }
        resolutionValues.add(0, Integer.valueOf(startedCount));
        Integer[] resolutionTagValue = resolutionValues.toArray(new Integer[resolutionValues.size()]);
        LogUtils.i("hme_engine_java[cam2]", "resetBypassStreamResolution resTagValue: " + Arrays.toString(resolutionTagValue));
        this.mPreviewBuilder.set(CaptureRequestExKeyUtils.VIDEO_AUTO_STREAMRESOLUTION, resolutionTagValue);
        resetCaptureRequest();
    }

    /**
     * Rebuilds the request from the current builder and makes it repeating; without a session it
     * only logs, and the builder changes stay for the next build.
     */
    private void resetCaptureRequest()
    {
        if (this.mCaptureSession == null)
        {
            LogUtils.e("hme_engine_java[cam2]", "mCaptureSession is null.");
            return;
        }
        try
        {
            // Any exception is logged and swallowed, so callers continue as if the request went
            // out.
            this.mCaptureSession.setRepeatingRequest(this.mPreviewBuilder.build(), this.mCaptureCallback, this.mHandler);
        }
        catch (CameraAccessException e)
        {
            LogUtils.e("hme_engine_java[cam2]", "setRepeatingRequest exception. Error: " + e.toString());
        }
        catch (Exception e)
        {
            LogUtils.e("hme_engine_java[cam2]", "setRepeatingRequest exception:" + e.toString());
        }
    }

    /**
     * Puts capture size back to original size for every listed stream and writes the resolution
     * tag into the builder only; the caller reissues the request. Ids [0, 2] at 1920x1080 and
     * 640x360 give 2, 0, 1920, 1080, 2, 640, 360.
     */
    private void setResolutionWithoutRepeating(Integer[] sortedStreamIds)
    {
        LogUtils.i("hme_engine_java[cam2]", "[setResolutionWithoutRepeating] start");
        // Room for the count plus one id, width and height triple per stream.
        int[] resolutionTagValue = new int[sortedStreamIds.length * 3 + 1];
        resolutionTagValue[0] = sortedStreamIds.length;
        int found = 0;
        for (Integer streamId : sortedStreamIds)
        {
            StreamConfig streamConfig = findStreamCfgByStreamId(streamId.intValue(), this.streamConfigs);
            if (streamConfig != null)
            {
                this.camera2EncodedImageReaders[streamConfig.getStreamId()].setCaptureResolution(streamConfig.getOriginWidth(), streamConfig.getOriginHeight());
                streamConfig.setCaptureWidth(streamConfig.getOriginWidth());
                streamConfig.setCaptureHeight(streamConfig.getOriginHeight());
                resolutionTagValue[(found * 3 + 1)] = streamConfig.getStreamId();
                resolutionTagValue[(found * 3 + 2)] = streamConfig.getOriginWidth();
                resolutionTagValue[(found * 3 + 3)] = streamConfig.getOriginHeight();
                found += 1;
            }
        }
        this.mPreviewBuilder.set(CaptureRequestExKeyUtils.VIDEO_AUTO_STREAMRESOLUTION, resolutionTagValue);
        LogUtils.i("hme_engine_java[cam2]", "[setResolutionWithoutRepeating] end");
    }

    /**
     * Returns the count before the increment; with configCnt 3 it returns 3 and leaves 4.
     */
    public static int updateConfigCnt(HWMCamera2VideoCaptureImpl impl)
    {
        int count = impl.configCnt;
        impl.configCnt = (count + 1);
        return count;
    }

    /**
     * The three setters each look the stream up by width and height, so these must be the stream's
     * original size; each setter reissues the request on its own.
     */
    private void updateParams(int width, int height, StreamConfig streamConfig)
    {
        setEncodeType(width, height, streamConfig.getFormat());
        // Only this stream's bit is cleared, and clearing an already clear bit changes nothing.
        synchronized (this.mCaptureSessionLock)
        {
            // Cleared before frame rate and bitrate are sent, so a later add of this stream does
            // not repeat the update.
            this.encodeTypeChange &= ~(1 << streamConfig.getStreamId());
        }
        setFrameRate(width, height, streamConfig.getFps());
        setBitrate(width, height, streamConfig.getBitrate());
    }

    /**
     * The format argument is only logged; the stream's format comes from its config.
     */
    @Override
    public void addStream(int width, int height, int format)
    {
        synchronized (this.mCaptureSessionLock)
        {
            LogUtils.i("hme_engine_java[cam2]", "[addStream] resolution: " + width + ", " + height + ", format:" + format + ".");
            StreamConfig streamConfig = getStreamConfigByResolution(width, height, this.streamConfigs);
            if (streamConfig == null) {
                return;
            }
            Integer streamId = Integer.valueOf(streamConfig.getStreamId());
            if (this.mCaptureSession == null)
            {
                LogUtils.i("hme_engine_java[cam2]", "mCaptureSession is null, execute later");
                // A queued remove and this add cancel out, so neither runs when the session
                // appears.
                if (this.waitingRemoveStreamList.contains(streamId))
                {
                    this.waitingRemoveStreamList.remove(streamId);
                    return;
                }
                // Adding an id already queued changes nothing.
                if (this.waitingAddStreamList.contains(streamId)) {
                    return;
                }
                this.waitingAddStreamList.add(streamId);
                return;
            }
            addStream(streamConfig);
            return;
        }
    }

    /**
     * Builds configs, then readers, then the starting tags, in that order, because the readers and
     * tag arrays are derived from the configs. All tags go into mPreviewBuilder.
     */
    @Override
    public void buildCaptureRequest(CaptureRequest.Builder builder)
    {
        if (this.isOutputEncodedStream)
        {
            createMultiEncodedStreamConfig();
            createMultiImageReadersByStreamConfig(this.streamConfigs);
            // createIntTagsByMethod is given a getter name and the configs, and its results are
            // one value per stream for each tag.
            this.mPreviewBuilder.set(CaptureRequestExKeyUtils.H264_SVC, CaptureRequestExKeyUtils.createIntTagsByMethod("getSvcMode", this.streamConfigs));
            int[] iFrameIntervals = CaptureRequestExKeyUtils.createIntTagsByMethod("getIFrameInterval", this.streamConfigs);
            LogUtils.i("hme_engine_java[cam2]", "buildCaptureRequest getIFrameInterval :" + Arrays.toString(iFrameIntervals));
            this.mPreviewBuilder.set(CaptureRequestExKeyUtils.VIDEO_AUTO_IFRAMEINTERVAL, iFrameIntervals);
            int[] realBitrates = CaptureRequestExKeyUtils.createIntTagsByMethod("getRealBitrate", this.streamConfigs);
            LogUtils.i("hme_engine_java[cam2]", "buildCaptureRequest getRealBitRate :" + Arrays.toString(realBitrates));
            this.mPreviewBuilder.set(CaptureRequestExKeyUtils.VIDEO_AUTO_ENCODEBITRATE, realBitrates);
            int[] bitrateModes = CaptureRequestExKeyUtils.createIntTagsByMethod("getBitrateMode", this.streamConfigs);
            LogUtils.i("hme_engine_java[cam2]", "buildCaptureRequest bitrateMode :" + Arrays.toString(bitrateModes));
            this.mPreviewBuilder.set(CaptureRequestExKeyUtils.VIDEO_BITRATEMODE, bitrateModes);
        }
    }

    /**
     * Needs imageReaders from buildCaptureRequest; null slots left by id gaps are skipped.
     */
    @Override
    public void buildOutputSurfaces(List<Surface> surfaces)
    {
        if (this.isOutputEncodedStream)
        {
            ImageReader[] readers = this.imageReaders;
            int count = readers.length;
            int i = 0;
            while (i < count)
            {
                if (readers[i] != null) {
                    surfaces.add(readers[i].getSurface());
                }
                i += 1;
            }
        }
    }

    /**
     * Queued removes run before queued adds, then resetBypassStream resends the full parameter set
     * for all started streams, including those just added.
     */
    public void dealSessionConfigured()
    {
        removeWaitingStreams();
        addWaitingStreams();
        resetBypassStream();
    }

    /**
     * Mirror of the add path: queued removes wait for a session and cancel a queued add of the
     * same id.
     */
    @Override
    public void removeStream(int width, int height)
    {
        synchronized (this.mCaptureSessionLock)
        {
            LogUtils.i("hme_engine_java[cam2]", "[removeStream] resolution: " + width + ", " + height + ".");
            StreamConfig streamConfig = getStreamConfigByResolution(width, height, this.streamConfigs);
            if (streamConfig == null) {
                return;
            }
            Integer streamId = Integer.valueOf(streamConfig.getStreamId());
            if (this.mCaptureSession == null)
            {
                LogUtils.i("hme_engine_java[cam2]", "mCaptureSession is null, execute later");
                if (this.waitingAddStreamList.contains(streamId))
                {
                    this.waitingAddStreamList.remove(streamId);
                    return;
                }
                if (this.waitingRemoveStreamList.contains(streamId)) {
                    return;
                }
                this.waitingRemoveStreamList.add(streamId);
                return;
            }
            removeStream(streamConfig);
            return;
        }
    }

    @Override
    public void requestIDR(int width, int height)
    {
        // The I-frame flag is set before the started, throttle and session checks, so a request
        // that cannot go out now is carried by the next resetBypassStream.
        synchronized (this.mCaptureSessionLock)
        {
            LogUtils.i("hme_engine_java[cam2]", "[requestIDR] resolution: " + width + ", " + height + ".");
            long now = System.currentTimeMillis();
            StreamConfig streamConfig = getStreamConfigByResolution(width, height, this.streamConfigs);
            if (streamConfig == null) {
                return;
            }
            streamConfig.setRequestIFrame(true);
            if (!streamConfig.isStarted()) {
                return;
            }
            // -1 means no I-frame was ever sent; otherwise requests within 1000 ms are dropped, so
            // a request at 5600 after one at 5000 is skipped but keeps its flag.
            if ((streamConfig.getLastRequestIFrameTime() != -1L) && (now - streamConfig.getLastRequestIFrameTime() < 1000L))
            {
                LogUtils.i("hme_engine_java[cam2]", "[requestIDR] requestIFrame too frequendtly");
                return;
            }
            if (this.mCaptureSession == null)
            {
                LogUtils.i("hme_engine_java[cam2]", "[requestIDR] mCaptureSession is null, execute later");
                return;
            }
            // Stamped only when a request is sent, so dropped requests do not extend the throttle
            // window.
            streamConfig.setLastRequestIFrameTime(now);
            // Layout is count 1, stream id, flag 1.
            byte[] requestIFrameValue = new byte[3];
            requestIFrameValue[0] = 1;
            requestIFrameValue[1] = ((byte)streamConfig.getStreamId());
            requestIFrameValue[2] = 1;
            this.mPreviewBuilder.set(CaptureRequestExKeyUtils.VIDEO_AUTO_REQUESTIFRAME, requestIFrameValue);
            resetCaptureRequest();
            // The key is cleared so later requests built from the builder do not carry the I-frame
            // request.
            this.mPreviewBuilder.set(CaptureRequestExKeyUtils.VIDEO_AUTO_REQUESTIFRAME, null);
            streamConfig.setRequestIFrame(false);
            LogUtils.i("hme_engine_java[cam2]", "[requestIDR] requestIFrameValue: " + Arrays.toString(requestIFrameValue));
            return;
        }
    }

    @Override
    public void retrieveImageReadersThread()
    {
        // Base cleanup runs first; encoded readers are closed only if they were built, and null
        // slots are skipped.
        super.retrieveImageReadersThread();
        Camera2EncodedImageReader[] readers = this.camera2EncodedImageReaders;
        if (readers != null)
        {
            int count = readers.length;
            int i = 0;
            while (i < count)
            {
                Camera2EncodedImageReader reader = readers[i];
                if (reader != null) {
                    reader.close();
                }
                i += 1;
            }
        }
    }

    @Override
    public void setBitrate(int width, int height, int bitrate)
    {
        synchronized (this.mCaptureSessionLock)
        {
            LogUtils.i("hme_engine_java[cam2]", "[setBitrate] resolution: " + width + ", " + height + ", bitrate:" + bitrate);
            StreamConfig streamConfig = getStreamConfigByResolution(width, height, this.streamConfigs);
            if (streamConfig == null) {
                return;
            }
            // Stored even if the stream is stopped or no session exists; resetBypassStream sends
            // getRealBitrate later, not this value directly.
            streamConfig.setBitrate(bitrate);
            if (!streamConfig.isStarted()) {
                return;
            }
            if (this.mCaptureSession == null)
            {
                LogUtils.i("hme_engine_java[cam2]", "[setBitrate] mCaptureSession is null, execute later");
                return;
            }
            int[] bitrateValue = new int[3];
            bitrateValue[0] = 1;
            bitrateValue[1] = streamConfig.getStreamId();
            // The tag takes the bitrate times 1000, so 2000 is sent as 2000000.
            bitrateValue[2] = (bitrate * 1000);
            this.mPreviewBuilder.set(CaptureRequestExKeyUtils.VIDEO_AUTO_ENCODEBITRATE, bitrateValue);
            resetCaptureRequest();
            LogUtils.i("hme_engine_java[cam2]", "[setBitrate] setBitRateValue: " + Arrays.toString(bitrateValue));
            return;
        }
    }

    @Override
    public void setEncodeParams(StreamResolution[] resolutions, int format, int capabilityType, boolean enable)
    {
        // A null array leaves every field unchanged, including isOutputEncodedStream.
        if (resolutions == null)
        {
            LogUtils.e("hme_engine_java[cam2]", "[setEncodeParams] streamResolutions is null.");
            return;
        }
        this.isOutputEncodedStream = true;
        LogUtils.i("hme_engine_java[cam2]", "[setEncodeParams] streamResolutions size: " + resolutions.length + ", format: " + format + ",capabilityType :" + capabilityType);
        // defaultFps becomes the highest frame rate requested; rates 15, 30 and 0 give 30.
        this.defaultFps = 0;
        int i = 0;
        while (i < resolutions.length)
        {
            this.defaultFps = Math.max(this.defaultFps, resolutions[i].getFrameRate());
            i += 1;
        }
        this.format = format;
        this.capabilityType = capabilityType;
        if (this.defaultFps == 0) {
            this.defaultFps = 30;
        }
        // Existing configs mean buildCaptureRequest has already run, so this is a change to a
        // running setup rather than the first call.
        boolean hasStreamConfigs = this.streamConfigs.size() > 0;
        int lastFormat = 0;
        if (hasStreamConfigs)
        {
            // The first config's format stands for the previous format of all streams, as they
            // were all built with one format.
            lastFormat = this.streamConfigs.get(0).getFormat();
            LogUtils.i("hme_engine_java[cam2]", "lastFormat:" + lastFormat + "newFormate:" + format);
        }
        this.streamResolutions = new StreamResolution[resolutions.length];
        // The array is copied so later changes to the caller's array do not alter it; the
        // StreamResolution objects themselves are shared.
        System.arraycopy(resolutions, 0, this.streamResolutions, 0, resolutions.length);
        if (hasStreamConfigs)
        {
            createMultiEncodedStreamConfig();
            synchronized (this.mCaptureSessionLock)
            {
                this.encodeTypeChange = 0;
                // Marking only happens for capability 0, while capture is running and when the
                // format really changed.
                if ((format != lastFormat) && (this.mStarted) && (this.capabilityType == 0))
                {
                    // one bit per stream whose encode type has to be updated when it is added
                    for (StreamConfig streamConfig : this.streamConfigs) {
                        // Ids are distinct, so adding powers of two equals setting bits; ids 0, 1
                        // and 2 give 7.
                        this.encodeTypeChange += (1 << streamConfig.getStreamId());
                    }
                }
            }
            for (i = 0; i < resolutions.length; i++)
            {
                LogUtils.i("hme_engine_java[cam2]", "streamResolution w: " + resolutions[i].getWidth() + ", h: " + resolutions[i].getHeight() + ", frameRate:" + resolutions[i].getFrameRate() + ", bitRate:" + resolutions[i].getBitRate() + ", iFrameInterval:" + resolutions[i].getIFrameInterval());
                // Stream ids equal resolution positions, so the config is found by id; entries of
                // zero width have none.
                if ((resolutions[i].getWidth() > 0) && (findStreamCfgByStreamId(i, this.streamConfigs).isStarted()))
                {
                    setFrameRate(resolutions[i].getWidth(), resolutions[i].getHeight(), resolutions[i].getFrameRate());
                    setEncodeType(resolutions[i].getWidth(), resolutions[i].getHeight(), format);
                    // For capability 1 the first resolution also resets the reader's original size
                    // and the capture size to the new size.
                    if ((i == 0) && (this.capabilityType == 1))
                    {
                        this.camera2EncodedImageReaders[this.streamConfigs.get(i).getStreamId()].setOriginResolution(resolutions[i].getWidth(), resolutions[i].getHeight());
                        setResolution(resolutions[i].getWidth(), resolutions[i].getHeight(), resolutions[i].getWidth(), resolutions[i].getHeight());
                    }
                }
            }
        }
    }

    /**
     * With capability 1 it returns before the format is stored. Otherwise the config keeps the new
     * format even without a session, and the reader's format changes only after the tag was set
     * without throwing.
     */
    @Override
    public void setEncodeType(int width, int height, int encodeType)
    {
        synchronized (this.mCaptureSessionLock)
        {
            LogUtils.i("hme_engine_java[cam2]", "[setEncodeType] resolution: " + width + ", " + height + ".");
            StreamConfig streamConfig = getStreamConfigByResolution(width, height, this.streamConfigs);
            if (streamConfig == null) {
                return;
            }
            if (this.capabilityType == 1)
            {
                LogUtils.i("hme_engine_java[cam2]", "b2 no need change encode type");
                return;
            }
            // Layout is count 1, stream id, then 40962 for any non-zero encode type or 40961 for
            // zero.
            Integer[] encodeTypeValue = { Integer.valueOf(1), Integer.valueOf(streamConfig.getStreamId()), Integer.valueOf(encodeType != 0 ? 40962 : 40961) };
            streamConfig.setFormat(encodeType);
            if (this.mCaptureSession == null)
            {
                LogUtils.i("hme_engine_java[cam2]", "[setEncodeType] mCaptureSession is null, execute later");
                return;
            }
            try
            {
                this.mPreviewBuilder.set(CaptureRequestExKeyUtils.DYNAMIC_FORMAT, encodeTypeValue);
                resetCaptureRequest();
                LogUtils.i("hme_engine_java[cam2]", "[setEncodeType] setEncodeTypeValue:" + Arrays.toString(encodeTypeValue));
                this.camera2EncodedImageReaders[streamConfig.getStreamId()].setFormat(encodeType);
            }
            catch (Exception e)
            {
                LogUtils.e("hme_engine_java[cam2]", "[dynamicFormat] is not available");
            }
            return;
        }
    }

    /**
     * The fps is stored first so a stopped stream or missing session still leaves it for
     * resetBypassStream; the tag is count 1, id, fps as bytes.
     */
    @Override
    public void setFrameRate(int width, int height, int fps)
    {
        synchronized (this.mCaptureSessionLock)
        {
            LogUtils.i("hme_engine_java[cam2]", "[setFrameRate] resolution: " + width + ", " + height + ", fps:" + fps);
            StreamConfig streamConfig = getStreamConfigByResolution(width, height, this.streamConfigs);
            if (streamConfig == null) {
                return;
            }
            streamConfig.setFps(fps);
            if (!streamConfig.isStarted()) {
                return;
            }
            if (this.mCaptureSession == null)
            {
                LogUtils.i("hme_engine_java[cam2]", "[setFrameRate] mCaptureSession is null, execute later");
                return;
            }
            Byte[] frameRateValue = { Byte.valueOf((byte)1), Byte.valueOf((byte)streamConfig.getStreamId()), Byte.valueOf((byte)fps) };
            this.mPreviewBuilder.set(CaptureRequestExKeyUtils.DYNAMIC_FPS, frameRateValue);
            resetCaptureRequest();
            LogUtils.i("hme_engine_java[cam2]", "[setFrameRate] setFrameRate:" + Arrays.toString(frameRateValue));
            return;
        }
    }

    @Override
    public void setResolution(int originWidth, int originHeight, int captureWidth, int captureHeight)
    {
        // The reader and config get the new capture size even when the stream is stopped or no
        // session exists, so a later add or resetBypassStream uses it.
        synchronized (this.mCaptureSessionLock)
        {
            LogUtils.i("hme_engine_java[cam2]", "[setResolution] origin: " + originWidth + ", " + originHeight + ".");
            StreamConfig streamConfig = getStreamConfigByResolution(originWidth, originHeight, this.streamConfigs);
            if (streamConfig == null) {
                return;
            }
            this.camera2EncodedImageReaders[streamConfig.getStreamId()].setCaptureResolution(captureWidth, captureHeight);
            streamConfig.setCaptureWidth(captureWidth);
            streamConfig.setCaptureHeight(captureHeight);
            if (!streamConfig.isStarted()) {
                return;
            }
            if (this.mCaptureSession == null)
            {
                LogUtils.i("hme_engine_java[cam2]", "[setFrameRate] mCaptureSession is null, execute later");
                return;
            }
            // The whole started-stream resolution tag is resent, not only this stream's entry.
            resetBypassStreamResolution();
            LogUtils.i("hme_engine_java[cam2]", "[setResolution] New: " + captureWidth + ", " + captureHeight + ".");
            return;
        }
    }

    /**
     * Replaces mPreviewBuilder with a new request and opens a session on outputSurfaceList whose
     * CaptureStateCallback2 re-adds the streams; it returns early if the camera device, custom
     * surface view or surface holder is null.
     */
    public class CaptureStartProc
        implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                if (HWMCamera2VideoCaptureImpl.this.mCameraDevice == null)
                {
                    LogUtils.e("hme_engine_java[cam2]", "CameraDevice is null");
                    return;
                }
                if (HWMCamera2VideoCaptureImpl.this.cusSurfaceView == null)
                {
                    LogUtils.e("hme_engine_java[cam2]", "cusSurfaceView is null!");
                    return;
                }
                if (HWMCamera2VideoCaptureImpl.this.surfaceHolder == null)
                {
                    LogUtils.e("hme_engine_java[cam2]", "surfaceHolder is null!");
                    return;
                }
                LogUtils.i("hme_engine_java[cam2]", "reset mPreviewBuilder");
                // Template 1 is the Camera2 preview template; the controls below set auto mode,
                // auto exposure on, auto white balance and continuous video autofocus.
                HWMCamera2VideoCaptureImpl.this.mPreviewBuilder = HWMCamera2VideoCaptureImpl.this.mCameraDevice.createCaptureRequest(1);
                HWMCamera2VideoCaptureImpl.this.mPreviewBuilder.set(CaptureRequest.CONTROL_MODE, Integer.valueOf(1));
                HWMCamera2VideoCaptureImpl.this.mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, Integer.valueOf(1));
                HWMCamera2VideoCaptureImpl.this.mPreviewBuilder.set(CaptureRequest.CONTROL_AWB_MODE, Integer.valueOf(1));
                HWMCamera2VideoCaptureImpl.this.mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, Integer.valueOf(3));
                // The new builder lacks the encoded-stream tags that buildCaptureRequest set on
                // the old one, so they are set again from the current configs.
                HWMCamera2VideoCaptureImpl.this.mPreviewBuilder.set(CaptureRequestExKeyUtils.H264_SVC, CaptureRequestExKeyUtils.createIntTagsByMethod("getSvcMode", HWMCamera2VideoCaptureImpl.this.streamConfigs));
                int[] iFrameIntervals = CaptureRequestExKeyUtils.createIntTagsByMethod("getIFrameInterval", HWMCamera2VideoCaptureImpl.this.streamConfigs);
                LogUtils.i("hme_engine_java[cam2]", "buildCaptureRequest getIFrameInterval :" + Arrays.toString(iFrameIntervals));
                HWMCamera2VideoCaptureImpl.this.mPreviewBuilder.set(CaptureRequestExKeyUtils.VIDEO_AUTO_IFRAMEINTERVAL, iFrameIntervals);
                int[] realBitrates = CaptureRequestExKeyUtils.createIntTagsByMethod("getRealBitrate", HWMCamera2VideoCaptureImpl.this.streamConfigs);
                LogUtils.i("hme_engine_java[cam2]", "buildCaptureRequest getRealBitRate :" + Arrays.toString(realBitrates));
                HWMCamera2VideoCaptureImpl.this.mPreviewBuilder.set(CaptureRequestExKeyUtils.VIDEO_AUTO_ENCODEBITRATE, realBitrates);
                int[] bitrateModes = CaptureRequestExKeyUtils.createIntTagsByMethod("getBitrateMode", HWMCamera2VideoCaptureImpl.this.streamConfigs);
                LogUtils.i("hme_engine_java[cam2]", "buildCaptureRequest bitrateMode :" + Arrays.toString(bitrateModes));
                HWMCamera2VideoCaptureImpl.this.mPreviewBuilder.set(CaptureRequestExKeyUtils.VIDEO_BITRATEMODE, bitrateModes);
                // The exposure target fps range is the entry at mFpsIndex in the inherited range
                // list.
                HWMCamera2VideoCaptureImpl.this.mPreviewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, HWMCamera2VideoCaptureImpl.this.mFpsRanges[HWMCamera2VideoCaptureImpl.this.mFpsIndex]);
                // Surface status 1 targets the surface holder; any other status targets the first
                // output surface instead.
                if (HWMCamera2VideoCaptureImpl.this.cusSurfaceView.getSurfaceStatus() == 1) {
                    HWMCamera2VideoCaptureImpl.this.mPreviewBuilder.addTarget(HWMCamera2VideoCaptureImpl.this.surfaceHolder.getSurface());
                } else {
                    HWMCamera2VideoCaptureImpl.this.mPreviewBuilder.addTarget((Surface)HWMCamera2VideoCaptureImpl.this.outputSurfaceList.get(0));
                }
                LogUtils.i("hme_engine_java[cam2]", "createCaptureSession before");
                HWMCamera2VideoCaptureImpl.this.mCameraDevice.createCaptureSession(HWMCamera2VideoCaptureImpl.this.outputSurfaceList, new CaptureStateCallback2(), HWMCamera2VideoCaptureImpl.this.mHandler);
                LogUtils.i("hme_engine_java[cam2]", "createCaptureSession after");
            }
            catch (CameraAccessException e)
            {
                LogUtils.e("hme_engine_java[cam2]", "Camera access exception " + e.toString());
            }
            catch (Exception e)
            {
                LogUtils.e("hme_engine_java[cam2]", "Camera exception " + e.toString());
            }
        }

        /**
         * onConfigureFailed only logs, so mCaptureSession keeps its previous value.
         */
        public class CaptureStateCallback2
            extends CameraCaptureSession.StateCallback
        {
            @Override
            public void onConfigureFailed(CameraCaptureSession session)
            {
                LogUtils.e("hme_engine_java[cam2]", "capture session onConfigureFailed");
            }

            @Override
            public void onConfigured(CameraCaptureSession session)
            {
                LogUtils.i("hme_engine_java[cam2]", "capture session onConfigured");
                synchronized (HWMCamera2VideoCaptureImpl.this.mCaptureSessionLock)
                {
                    // Publishing the session under the lock makes later per-stream calls act at
                    // once instead of queueing.
                    HWMCamera2VideoCaptureImpl.this.mCaptureSession = session;
                    JNIBridge.msgSendCamera2(2, HWMCamera2VideoCaptureImpl.this.mNativeClassInstance);
                    try
                    {
                        // The base request starts repeating before any stream targets are added
                        // back.
                        HWMCamera2VideoCaptureImpl.this.mCaptureSession.setRepeatingRequest(HWMCamera2VideoCaptureImpl.this.mPreviewBuilder.build(), HWMCamera2VideoCaptureImpl.this.mCaptureCallback, HWMCamera2VideoCaptureImpl.this.mHandler);
                    }
                    catch (CameraAccessException e)
                    {
                        LogUtils.e("hme_engine_java[cam2]", "setRepeatingRequest CameraAccessException " + e.toString());
                    }
                    catch (Exception e)
                    {
                        LogUtils.e("hme_engine_java[cam2]", "setRepeatingRequest exception " + e.toString());
                    }
                    LogUtils.i("hme_engine_java[cam2]", "reAddStreams");
                    LogUtils.i("hme_engine_java[cam2]", "waitingAddStreamList: " + HWMCamera2VideoCaptureImpl.this.waitingAddStreamList.toString());
                    int i = 0;
                    while (i < HWMCamera2VideoCaptureImpl.this.streamConfigs.size())
                    {
                        // Streams that were already started and ids queued for adding are both
                        // re-added to the new session, unless queued for removal.
                        if (((HWMCamera2VideoCaptureImpl.this.streamConfigs.get(i).isStarted()) || (HWMCamera2VideoCaptureImpl.this.waitingAddStreamList.contains(Integer.valueOf(HWMCamera2VideoCaptureImpl.this.streamConfigs.get(i).getStreamId())))) && (!HWMCamera2VideoCaptureImpl.this.waitingRemoveStreamList.contains(Integer.valueOf(HWMCamera2VideoCaptureImpl.this.streamConfigs.get(i).getStreamId()))))
                        {
                            LogUtils.i("hme_engine_java[cam2]", "reAddStreams res: " + HWMCamera2VideoCaptureImpl.this.streamConfigs.get(i).getOriginWidth() + "x" + HWMCamera2VideoCaptureImpl.this.streamConfigs.get(i).getOriginHeight());
                            HWMCamera2VideoCaptureImpl.this.addStream(HWMCamera2VideoCaptureImpl.this.streamConfigs.get(i));
                        }
                        i += 1;
                    }
                    // Queued adds were handled by the loop above; queued removes are then applied
                    // by removeWaitingStreams.
                    HWMCamera2VideoCaptureImpl.this.waitingAddStreamList.clear();
                    HWMCamera2VideoCaptureImpl.this.removeWaitingStreams();
                    return;
                }
            }

            @Override
            public void onReady(CameraCaptureSession session)
            {
                super.onReady(session);
            }
        }
    }

    /**
     * Session callback that records the outcome in sessionCfgFlag and configCnt; on failure it
     * also notifies native code with code 5.
     */
    public class CaptureStateCallback
        extends CameraCaptureSession.StateCallback
    {
        @Override
        public void onConfigureFailed(CameraCaptureSession session)
        {
            LogUtils.i("hme_engine_java[cam2]", "reConfigCaptureSession onConfigureFailed: 2");
            HWMCamera2VideoCaptureImpl.this.sessionCfgFlag = 0;
            JNIBridge.notifyCapFail(5, HWMCamera2VideoCaptureImpl.this.mNativeClassInstance);
            HWMCamera2VideoCaptureImpl.updateConfigCnt(HWMCamera2VideoCaptureImpl.this);
        }

        @Override
        public void onConfigured(CameraCaptureSession session)
        {
            LogUtils.i("hme_engine_java[cam2]", "reConfigCaptureSession onConfigured: init");
            synchronized (HWMCamera2VideoCaptureImpl.this.mCaptureSessionLock)
            {
                HWMCamera2VideoCaptureImpl.this.mCaptureSession = session;
                HWMCamera2VideoCaptureImpl.this.sessionCfgFlag = 1;
                HWMCamera2VideoCaptureImpl.this.dealSessionConfigured();
                // Issued even when dealSessionConfigured sent nothing, so the new session always
                // gets a repeating request.
                HWMCamera2VideoCaptureImpl.this.resetCaptureRequest();
                HWMCamera2VideoCaptureImpl.updateConfigCnt(HWMCamera2VideoCaptureImpl.this);
                return;
            }
        }
    }

    /**
     * Carries the stream and its original size so updateParams can run later on the Timer thread.
     */
    public class UpdateTask
        extends TimerTask
    {
        public final int height;
        public final StreamConfig streamConfig;
        public final int width;

        public UpdateTask(int width, int height, StreamConfig streamConfig)
        {
            this.width = width;
            this.height = height;
            this.streamConfig = streamConfig;
        }

        @Override
        public void run()
        {
            LogUtils.i("hme_engine_java[cam2]", "add stream and encodeType changed.");
            HWMCamera2VideoCaptureImpl.this.updateParams(this.width, this.height, this.streamConfig);
        }
    }
}
