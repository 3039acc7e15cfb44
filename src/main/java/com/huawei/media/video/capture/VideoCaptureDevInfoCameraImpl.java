/*
 * Lists the device's cameras through the legacy android.hardware.Camera API, records each one's
 * generated name and orientation, loads supported preview capabilities on demand, and opens a
 * camera for capture. init fills deviceList, and every lookup matches on the generated
 * deviceUniqueName string. getCapabilityArray and allocateCamera open the camera on a CameraThread
 * and poll for it every 20 ms, giving up after about 4 s. abandon() and openCamera's synchronized
 * block make sure a camera that opens after the caller gave up is released. Once allocateCamera
 * succeeds it sets cameraOpen, and numberOfDevices stops rebuilding the list.
 */
package com.huawei.media.video.capture;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;

import com.huawei.media.video.CaptureCapabilityAndroid;
import com.huawei.media.video.JNIBridge;
import com.huawei.media.video.LogUtils;
import com.huawei.media.video.VideoCapture;
import com.huawei.media.video.VideoCaptureDeviceInfo;

import java.util.ArrayList;

public class VideoCaptureDevInfoCameraImpl implements VideoCaptureDeviceInfo {
	private final static String TAG = "hme_engine_java[cam]";
	private static final int LOGLEVEL = 0;
	private static final boolean VERBOSE = LOGLEVEL >= 2;
	private int id; // for debug
	private static final String MODEL = Build.MODEL;
	
	private java.util.List<AndroidVideoCaptureDevice> deviceList;
	private boolean cameraOpen = false; // once a camera is allocated, numberOfDevices no longer re-inits
	
	private VideoCaptureDevInfoCameraImpl(int id, Context context) {
		this.id = id;
		LogUtils.d(TAG,"id" + this.id + ", context"+context);
		deviceList = new java.util.ArrayList<AndroidVideoCaptureDevice>();
	}

	/**
	 * Builds a flat format-by-size array in which the entry for format f and size s sits at
	 * f*iSizeNum+s. For example, 2 formats and 3 sizes give 6 entries, with the second format at
	 * indices 3 to 5. Every entry gets the same maxFPS, the highest reported rate. If sizes or
	 * frame rates are null, or there are no formats, captureCapabilies is left untouched.
	 */
	private void addDeviceInfo(AndroidVideoCaptureDevice newDevice,
			android.hardware.Camera.Parameters parameters) {
		java.util.List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		java.util.List<Integer> frameRates = parameters.getSupportedPreviewFrameRates();
		if(null == frameRates || null == sizes) {
			LogUtils.e(TAG,"framerate or sizes is null");
			return;
		}
		java.util.List<Integer>  listFormats = parameters.getSupportedPreviewFormats();

		int iFormatNum = listFormats.size();
		int iSizeNum = sizes.size();
		LogUtils.d(TAG,"addDeviceInfo: suport format num:" + iFormatNum + "  iMaxSizePerFormat:" + iSizeNum);
		int iFPS = 0;
		// With rates {15, 30, 24} this keeps 30; an empty list leaves 0.
		for (Integer curFps : frameRates) { //choose the max fps to report
			if (curFps>iFPS)
				iFPS=curFps;
		}
		if(iFormatNum>0) {
			LogUtils.d(TAG,"addDeviceInfo!!model is "+MODEL);
			// Replaces any earlier array instead of appending, so entries added by
			// verifyCapabilities before this call would be lost.
			newDevice.captureCapabilies = new CaptureCapabilityAndroid[iFormatNum*iSizeNum];
			int iCurFmtIdx = 0;
			for (Integer format :listFormats)
			{
				LogUtils.d(TAG, "Add capture Device Info! suport format:"+format);
				// each format gets its own block of iSizeNum entries
				int iCurBase = iSizeNum*iCurFmtIdx;
				iCurFmtIdx++;
				for(int i=iCurBase;i<iCurBase+iSizeNum;i++) {
					// Offset within the current format's block, used as the index into sizes.
					int iSentIdx = i-iCurBase;
					Camera.Size curSize = sizes.get(iSentIdx);
					LogUtils.d(TAG,"cur size("+iSentIdx+"):"+curSize.width+"x"+curSize.height);
					
					newDevice.captureCapabilies[i] = new CaptureCapabilityAndroid();
					newDevice.captureCapabilies[i].height = curSize.height;
					newDevice.captureCapabilies[i].width = curSize.width;
					newDevice.captureCapabilies[i].maxFPS = iFPS;
					newDevice.captureCapabilies[i].videoRawType = format;
				}
			}
		} 
	}
	
	// Prepends the capability unless one with the same resolution already exists.
	private void addDeviceSpecificCapability(AndroidVideoCaptureDevice newDevice, CaptureCapabilityAndroid newCap) {
		boolean found = false;
		for (CaptureCapabilityAndroid existing : newDevice.captureCapabilies) {
			if (existing.width == newCap.width && existing.height == newCap.height) {
				found = true;
				break;
			}
		}
		if (!found) {
			CaptureCapabilityAndroid[] newMem = new CaptureCapabilityAndroid[newDevice.captureCapabilies.length + 1];
			System.arraycopy(newDevice.captureCapabilies, 0, newMem, 1, newDevice.captureCapabilies.length);
			newMem[0] = newCap;
			newDevice.captureCapabilies = newMem;
		}
	}

	/**
	 * init returns 0 on every path, so this returns the instance even when no camera was found.
	 */
	public static VideoCaptureDeviceInfo createVideoCaptureDeviceInfoAndroid(
			int id, Context context) {
		LogUtils.i(TAG,"create device info enter.");
		VideoCaptureDevInfoCameraImpl self = new VideoCaptureDevInfoCameraImpl(
				id, context);
		if (self.init() == 0) {
			return self;
		} else {
			LogUtils.e(TAG,"Failed to create device info.");
		}
		return null;
	}

	/**
	 * Replaces deviceList with new device objects, so capabilities loaded earlier are dropped. The
	 * name "Camera i, Facing …, Orientation o" is the key that every lookup matches on.
	 * captureCapabilies is not set here; getCapabilityArray fills it while it is null. A camera
	 * whose info query throws is logged and skipped, so list positions can differ from hardware
	 * indices, which are kept in index.
	 */
	private int init() {
		this.deviceList = new ArrayList<AndroidVideoCaptureDevice>();
		int iValidCam = 0;
		for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
			try {
				AndroidVideoCaptureDevice newDevice = new AndroidVideoCaptureDevice();
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(i, info);
				newDevice.index = i;
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					newDevice.deviceUniqueName = "Camera " + i
							+ ", Facing back, Orientation " + info.orientation;
					LogUtils.d(TAG,"back Camera, orientation: "+info.orientation);
				} else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					newDevice.deviceUniqueName = "Camera " + i
							+ ", Facing front, Orientation " + info.orientation;
					newDevice.frontCameraType = FrontFacingCameraType.ANDROID23;
					LogUtils.d(TAG,"front Camera, orientation: "+info.orientation);
				} else {
					newDevice.deviceUniqueName = "Camera " + i
							+ ", external, Orientation " + info.orientation;
					LogUtils.d(TAG,"external Camera, orientation: "+info.orientation);

				}
				newDevice.orientation = info.orientation;
				deviceList.add(newDevice);
				iValidCam++;
				/* LG-P920: do not use the second camera */
				if(MODEL.equals("LG-P920")&&2==iValidCam) {
					LogUtils.e(TAG, "Not use the camera 2 of LG-P920");
					break;
				}
			} catch (Exception ex) {
				String msg = "Failed to init VideoCaptureDeviceInfo ex::"
						+ ex.getLocalizedMessage();
				LogUtils.e(TAG, msg);
			}
		}
		if(0==iValidCam) LogUtils.e(TAG, "no valid Camera!");
		return 0;
	}

	/**
	 * On "crespo" it adds three fixed 15 fps resolutions unless they are already present; the
	 * added entries leave videoRawType at its default. On the Motorola "umts_sholes" it caps every
	 * entry at 15 fps. It must run after addDeviceInfo, because both branches read
	 * captureCapabilies.
	 */
	private void verifyCapabilities(AndroidVideoCaptureDevice device) {
		final String GALAXY_S = "GT-I9000";
		Build.DEVICE.equals(GALAXY_S);
		if (Build.DEVICE.equals("crespo")) {
			CaptureCapabilityAndroid specificCapability = new CaptureCapabilityAndroid();
			specificCapability.width = 352;
			specificCapability.height = 288;
			specificCapability.maxFPS = 15;
			addDeviceSpecificCapability(device, specificCapability);

			specificCapability = new CaptureCapabilityAndroid();
			specificCapability.width = 176;
			specificCapability.height = 144;
			specificCapability.maxFPS = 15;
			addDeviceSpecificCapability(device, specificCapability);

			specificCapability = new CaptureCapabilityAndroid();
			specificCapability.width = 320;
			specificCapability.height = 240;
			specificCapability.maxFPS = 15;
			addDeviceSpecificCapability(device, specificCapability);
		}
		final String DROID = "umts_sholes";
		if (Build.MANUFACTURER.equals("motorola")
				&& Build.DEVICE.equals(DROID)) {
			for (CaptureCapabilityAndroid captureCapabilityAndroid : device.captureCapabilies) {
				captureCapabilityAndroid.maxFPS = 15;
			}
		}
	}

	@Override
	public CaptureCapabilityAndroid[] getCapabilityArray(String deviceUniqueId) {
		CaptureCapabilityAndroid[] outArray = new CaptureCapabilityAndroid[] {};
		try {
			if(0==LOGLEVEL)
				LogUtils.i(TAG,"GetCapabilityArray "+ deviceUniqueId);
			for (AndroidVideoCaptureDevice device : deviceList) {
				if (device.deviceUniqueName.equals(deviceUniqueId)) {
					if (device.captureCapabilies == null) {
						CameraThread thread = new CameraThread(device.index);
						thread.start();
						int count = 0;
						// Each pass sleeps 20 ms; count reaches 201 after about 4 s, which is the
						// timeout.
						while (thread.camera == null) {
							Thread.sleep(20);
							++count;
							// give up on timeout or when the thread finished without opening the camera
							if (count > 200 || (thread.isRun == 0
										&& thread.camera == null)) {
								thread.abandon();
								thread.stop();
								LogUtils.i(TAG,"GetCapabilityArray Failed for open camera overtime!");
								return outArray;
							}
						}
						try {
							android.hardware.Camera.Parameters parameters = thread.camera
									.getParameters();
							addDeviceInfo(device, parameters);
						} finally {
							thread.camera.release();
						}
					}
					return device.captureCapabilies;
				}
			}
		} catch (Exception ex) {
			String str = "GetCapabilityArray Failed to open camera- ex "
					+ ex.getLocalizedMessage();
			LogUtils.e(TAG,str);
		}
		return outArray;
	}

	@Override
	public int addAndroidVideoCaptureDevice(int deviceid, int x, int y, int flags) {
		return 0;
	}

	@Override
	public String getDeviceUniqueName(int index) {
		if (index < 0 || index >= deviceList.size()) {
			return null;
		}
		return deviceList.get(index).deviceUniqueName;
	}

	@Override
	public int getOrientation(String deviceUniqueName) {
		try {
			for (AndroidVideoCaptureDevice device : deviceList) {
				if (device.deviceUniqueName.equals(deviceUniqueName)) {
					LogUtils.d("rotation", "java_GetOrientation device.orientation: " + device.orientation);
					return device.orientation;
				}
			}
			return -1;
		} catch (RuntimeException ex) {
			LogUtils.e("Logerr","RuntimeException");
		} catch (Exception ex) {
			LogUtils.e("Logerr","IOException");
		}
		return -1;
	}
	
	@Override
	public int numberOfDevices() {
		if(!cameraOpen) {
			LogUtils.i(TAG,"NumberOfDevices : To init camera info");
			init();
		}
	  return deviceList.size();
	}

	@Override
	public VideoCapture allocateCamera(int id, long context, int captureType, String deviceUniqueId) {
		android.hardware.Camera camera = null;
		AndroidVideoCaptureDevice deviceInfo = null;
		android.os.Looper cameraProcesslooper = null;
		try {
			LogUtils.i(TAG, "AllocateCamera "+deviceUniqueId);
			for (AndroidVideoCaptureDevice device : deviceList) {
				if (device.deviceUniqueName.equals(deviceUniqueId)) {
					CameraThread thread = null;
					if( captureType == 102 ){
						thread = new CameraProcessThread(device.index);
					}
					else{
						thread = new CameraThread(device.index);
					}
					thread.setContext(context);
					thread.start();
					int count = 0;
					LogUtils.i(TAG, "AllocateCamera : new CameraThread!");
					try {
						while (thread.camera == null) {
							Thread.sleep(20);
							++count;
							if (count > 200) {
								LogUtils.e(TAG,"AllocateCamera Failed for open camera overtime!");
								thread.abandon();
								thread.stop();
								if(null!=camera) camera.release();
								return null;
							}
						}
					} catch (Exception ex) {
						thread.abandon();
						LogUtils.e(TAG,"Failed to get camera right :" + ex.getLocalizedMessage());
						return null;
					}
					camera = thread.camera;
					// Capabilities must be loaded before verifyCapabilities, which reads and
					// extends them.
					addDeviceInfo(device, camera.getParameters());
					try {
						verifyCapabilities(device);
					} catch (Exception ex) {
						LogUtils.e(TAG,"Failed to VerifyCapabilities ex::"
								+ ex.getLocalizedMessage());
						if(null!=camera) camera.release();
						return null;
					}
					cameraProcesslooper = thread.cameraProcesslooper;
					deviceInfo = device;
				}
			}
		} catch (RuntimeException ex) {
			LogUtils.e(TAG,"RuntimeException! camera is error!");
			if(null!=camera) camera.release();
			return null;
		} catch (Exception ex) {
			String  msg = "AllocateCamera Failed to open camera- ex " + ex.getLocalizedMessage();
			LogUtils.e(TAG,msg);
			if(null!=camera) camera.release();
			return null;
		}
		if (camera == null) {
			return null;
		}
		
		// Marks the list as in use, so later numberOfDevices calls no longer replace the device
		// object handed to the capture.
		cameraOpen = true;

		LogUtils.i(TAG,"AllocateCamera - camera type:"+captureType);
		// 101 and any unrecognized value map to the ordinary capture; 102 maps to the dummy
		// texture capture and 103 to the surface texture capture.
		if( captureType == 101){
			return  VideoCaptureFactory.createCapture(VideoCaptureFactory.CaptureType.CAP_ORDINARY, id, context, camera, deviceInfo);
		}else if( captureType == 102 ){
			return  VideoCaptureFactory.createCapture(VideoCaptureFactory.CaptureType.CAP_DUMMY_TEXTURE, id, context, camera, deviceInfo, cameraProcesslooper);
		}else if( captureType == 103 ){
			return  VideoCaptureFactory.createCapture(VideoCaptureFactory.CaptureType.CAP_SURFACETEXTURE, id, context, camera, deviceInfo);
		}else {
			return  VideoCaptureFactory.createCapture(VideoCaptureFactory.CaptureType.CAP_ORDINARY, id, context, camera, deviceInfo);
		}
	}
	
	/**
	 * Opens a camera off the caller's thread and publishes it through the volatile camera field,
	 * which callers poll. isRun is -1 before run starts, 1 while opening and 0 afterwards.
	 */
	public static class CameraThread extends Thread {
		public int index = 0;
		public volatile android.hardware.Camera camera = null;
		public volatile int isRun = -1;
		public android.os.Looper cameraProcesslooper;
		private long context = 0;
		private boolean abandoned = false;
		
		public CameraThread(int index) {
			cameraProcesslooper = null;
			this.index = index;
		}
		
		/**
		 * Returns 0 on success and -1 on failure. Failures are reported through JNIBridge with
		 * code 2 for a permission message, 1 for "already open" and 5 otherwise. Later camera
		 * errors are reported with code 3. All reports use the context set by setContext, which
		 * must be called before start.
		 */
		public int openCamera( ){
			LogUtils.i(TAG,"openCamera");
			try {
				android.hardware.Camera opened = android.hardware.Camera.open(index);
				opened.setErrorCallback( new Camera.ErrorCallback() {

					@Override
					public void onError(int error, Camera camera) {
						LogUtils.e(TAG,"camera onError:" + error);
						JNIBridge.notifyCapFail(3,  context);
					}
				});
				// Shares a lock with abandon(): either the caller gave up first and the new camera
				// is released here, or it is published and abandon() releases it.
				synchronized (this) {
					if (abandoned) {
						opened.release();
						return -1;
					}
					camera = opened;
				}
				LogUtils.i(TAG,"openCamera success");
			} catch (Exception ex) {
				int error = 5;
				String exceptionMsg = ex.getLocalizedMessage();
				if (exceptionMsg.contains("No permission to open camera")) {
					error = 2;
				} else if (exceptionMsg.contains("Camera") 
						&& exceptionMsg.contains("is already open")) {
					error = 1;
				} 
				JNIBridge.notifyCapFail(error, context);
				LogUtils.e(TAG,"Failed to open camera@@@@@@@"+ ex.getLocalizedMessage());
				return -1;
			}
			return 0;
		}

		@Override
		public void run() {
			setName("HMEV-Capture");
			LogUtils.i(TAG,"CameraThread run");
			
			// getCapabilityArray treats isRun 0 with no camera as a finished, failed open and
			// stops waiting.
			isRun = 1;
			openCamera();
			isRun = 0;
		}
		
		public void setContext(long context){
			LogUtils.i(TAG,"setContext");
			this.context = context;
		}

		/**
		 * Sets the flag so an open still in progress releases its camera. It also releases and
		 * clears a camera that was already published.
		 */
		public synchronized void abandon() {
			abandoned = true;
			if (camera != null) {
				camera.release();
				camera = null;
			}
		}
	};
	
	/**
	 * Prepares a Looper before opening, so that Camera delivers its callbacks on this thread. The
	 * thread then loops until the looper is quit. It never updates isRun, which stays -1. If the
	 * open fails, run returns without looping.
	 */
	public static class CameraProcessThread extends CameraThread{

		public CameraProcessThread(int index) {
			super(index);
		}
		
		@Override
		 public void run() {
			LogUtils.i(TAG,"start CameraProcessThread");
			android.os.Looper.prepare();
			cameraProcesslooper = android.os.Looper.myLooper();
			if(cameraProcesslooper == null){
				LogUtils.e(TAG,"CameraProcessThread get myLooper failed");
				return;
			}
			if(openCamera() == 0){
				android.os.Looper.loop();
			}
			LogUtils.i(TAG,"stop CameraProcessThread");

		}
		
	}

}
