/*
 * Gives a Camera2 device a readable unique name by sorting it on a device-type byte read from a
 * custom characteristic key. setDeviceUniqueName reads that byte through a key built by reflection
 * when the class loads. getCameraDevType then maps the byte to a CameraDevType range, and the
 * type's ordinal is looked up in CameraDevCategory.DEV_CATEGORY_ARR to get the case number that
 * picks the name suffix. Internal cameras, and cameras that do not report the byte, go to
 * setNormalDeviceUniqueName, which names them by lens facing.
 */
package com.huawei.media.video.capture.encoded;

import android.hardware.camera2.CameraCharacteristics;

import com.huawei.media.video.LogUtils;
import com.huawei.media.video.VideoCaptureDeviceInfo;

import java.lang.reflect.Constructor;

public class HWMCamera2DevInfoImpl {
    private static final String TAG = "hme_engine_java[cam2]";

    /**
     * Built once when the class loads, and null if the reflective construction fails.
     */
    private static final CameraCharacteristics.Key CAMERA_DEVICE_TYPE_KEY =
            buildKey("com.camera.device.capabilities.cameraDeviceType", Byte.class);
    
    // this is the key to get if camera support preview via VO directly
    public static final CameraCharacteristics.Key<Byte> PREVIEW_VIA_VO_SUPPORT_KEY =
            buildKey("com.camera.device.capabilities.previewViaVoSupported", Byte.class);

	/**
	 * Calls the Key(String, Class) constructor by reflection, so a key can be made for any name
	 * string. Each of the five reflective failures is logged and gives null, so callers never get
	 * an exception from here.
	 */
	private static CameraCharacteristics.Key buildKey(String name, Class clz) {
		CameraCharacteristics.Key key;
		try {
			Class clazz = Class.forName("android.hardware.camera2.CameraCharacteristics$Key");
			Constructor cst = clazz.getConstructor(String.class, Class.class);
			key = (CameraCharacteristics.Key)cst.newInstance(name, clz);

		} catch (java.lang.ClassNotFoundException cne) {
			key = null;
			LogUtils.e(TAG, "Camera2Characteristic.Key create failed: " + cne.toString());
		} catch (java.lang.IllegalAccessException iae) {
			key = null;
			LogUtils.e(TAG, "Camera2Characteristic.Key create failed: " + iae.toString());
		} catch (java.lang.InstantiationException ie) {
			key = null;
			LogUtils.e(TAG, "Camera2Characteristic.Key create failed: " + ie.toString());
		} catch (java.lang.NoSuchMethodException nsme) {
			key = null;
			LogUtils.e(TAG, "Camera2Characteristic.Key create failed: " + nsme.toString());
		} catch (java.lang.reflect.InvocationTargetException ite) {
			key = null;
			LogUtils.e(TAG, "Camera2Characteristic.Key create failed: " + ite.toString());
		}

		return key;
	}
	
	// special camera device type will be extracted, otherwise follow the lower api to set camera unique name
	private static CameraDevType getCameraDevType(Byte cameraDeviceTypeValue)
	{
		// Ranges are inclusive and checked in order, and each comparison unboxes the value, so the
		// caller must pass a non-null Byte. Examples: 21 lies in 20..23 and gives WIRED_HDMI_PC, 0
		// gives USB, and 1 to 15, values above 35 and negative bytes match no branch and stay
		// UNKNOWN.
		CameraDevType camera_type = CameraDevType.CAMERA_DEVICE_TYPE_UNKNOWN;
		if (cameraDeviceTypeValue == CameraDevTypeWithValue.CAMERA_DEVICE_TYPE_USB.value) {
			return CameraDevType.CAMERA_DEVICE_TYPE_USB;
		} else if (cameraDeviceTypeValue >= CameraDevTypeWithValue.CAMERA_DEVICE_TYPE_INTERNAL_START.value &&
			cameraDeviceTypeValue <= CameraDevTypeWithValue.CAMERA_DEVICE_TYPE_INTERNAL_END.value) {
			return CameraDevType.CAMERA_DEVICE_TYPE_INTERNAL;
		} else if (cameraDeviceTypeValue >= CameraDevTypeWithValue.CAMERA_DEVICE_TYPE_WIRED_HDMI_PC_START.value &&
			cameraDeviceTypeValue <= CameraDevTypeWithValue.CAMERA_DEVICE_TYPE_WIRED_HDMI_PC_END.value) {
			return CameraDevType.CAMERA_DEVICE_TYPE_WIRED_HDMI_PC;
		} else if (cameraDeviceTypeValue >= CameraDevTypeWithValue.CAMERA_DEVICE_TYPE_WIRED_HDMI_CAMERA_START.value &&
			cameraDeviceTypeValue <= CameraDevTypeWithValue.CAMERA_DEVICE_TYPE_WIRED_HDMI_CAMERA_END.value) {
			return CameraDevType.CAMERA_DEVICE_TYPE_WIRED_HDMI_CAMERA;
		} else if (cameraDeviceTypeValue >= CameraDevTypeWithValue.CAMERA_DEVICE_TYPE_WIRED_TYPEC_START.value &&
			cameraDeviceTypeValue <= CameraDevTypeWithValue.CAMERA_DEVICE_TYPE_WIRED_TYPEC_END.value) {
			return CameraDevType.CAMERA_DEVICE_TYPE_WIRED_TYPEC;
		} else if (cameraDeviceTypeValue >= CameraDevTypeWithValue.CAMERA_DEVICE_TYPE_WIRELESS_START.value &&
			cameraDeviceTypeValue <= CameraDevTypeWithValue.CAMERA_DEVICE_TYPE_WIRELESS_END.value) {
			return CameraDevType.CAMERA_DEVICE_TYPE_WIRELESS;
		}
		return camera_type;
	}
	
    /**
     * Returns false for every input and never reads the characteristics.
     */
    public static boolean getCameraPreviewVoCapability(CameraCharacteristics characteristics)
    {
        return false;
    }

    // sets the unique name from the camera device type; internal cameras use the lens facing name
    public static void setDeviceUniqueName(String Id, VideoCaptureDeviceInfo.AndroidVideoCaptureDevice dev, CameraCharacteristics characteristics)
    { 
        // When any argument is null, dev is left unchanged and only an error is logged.
        if ((null == dev) || (null == Id) || (null == characteristics) )
        {
            LogUtils.e(TAG, "fail to setDeviceUniqueName, parameters is null.");
            return;
        }
	
        // Devices that do not report the custom key return null here and are named the same way as
        // internal cameras.
        Byte cameraDeviceTypeValue = (Byte) characteristics.get(CAMERA_DEVICE_TYPE_KEY);
        if (null == cameraDeviceTypeValue) {
            LogUtils.e(TAG, "Camera:" + Id + ", get cameraDeviceTypeValue == null");
            setNormalDeviceUniqueName(Id, dev, characteristics);
			return;
		}
		
	    CameraDevType camera_dev_type = getCameraDevType(cameraDeviceTypeValue);
        // UNKNOWN has no entry in DEV_CATEGORY_ARR, so it reads the default 0 and falls to the
        // default case. For example, byte 40 gives "Camera <Id>, Unknown:40". The case numbers
        // must match the values filled in by CameraDevCategory.
        switch (CameraDevCategory.DEV_CATEGORY_ARR[camera_dev_type.ordinal()])
        {
			case 2: // CAMERA_DEVICE_TYPE_WIRED_HDMI_PC
				dev.deviceUniqueName ="Camera " + Id + ", Virtual HDMI";
                break;
			case 3: // CAMERA_DEVICE_TYPE_WIRED_TYPEC
				dev.deviceUniqueName ="Camera " + Id + ", Virtual Type-C";
				break;
			// Bytes 16..19 get the facing-based name here.
			case 6: // CAMERA_DEVICE_TYPE_INTERNAL
				setNormalDeviceUniqueName(Id, dev, characteristics);
				break;
			case 1: // CAMERA_DEVICE_TYPE_USB

				dev.deviceUniqueName ="Camera " + Id + ", External USB";
				break;
			case 4: // CAMERA_DEVICE_TYPE_WIRELESS

				dev.deviceUniqueName ="Camera " + Id + ", Virtual Wireless";
				break;
			case 5: // CameraDevType.CAMERA_DEVICE_TYPE_WIRED_HDMI_CAMERA

				dev.deviceUniqueName ="Camera " + Id + ", External HDMI";
				break;
			default:
				dev.deviceUniqueName ="Camera " + Id + ", Unknown:" + cameraDeviceTypeValue ;
				break;
        }

    }
    
    public static void setNormalDeviceUniqueName(String Id, VideoCaptureDeviceInfo.AndroidVideoCaptureDevice dev, CameraCharacteristics characteristics) {
        // The returned Integer is unboxed into an int. Any facing other than front or back gets
        // the plain Internal suffix.
        int facing =
            characteristics.get(CameraCharacteristics.LENS_FACING);
        if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
            dev.deviceUniqueName =
                ("Camera " + Id+ ", Internal Facing Front");
        } else if (facing == CameraCharacteristics.LENS_FACING_BACK) {
            dev.deviceUniqueName =
                ("Camera " + Id
                    + ", Internal Facing Back");
        } else {
            dev.deviceUniqueName =
                ("Camera " + Id + ", Internal");
		}
    }

	/**
	 * Raw device-type byte values. Each _START/_END pair is an inclusive range of four values read
	 * by getCameraDevType, while USB is the single value 0.
	 */
	public static enum CameraDevTypeWithValue {
		CAMERA_DEVICE_TYPE_USB((byte)0),
		CAMERA_DEVICE_TYPE_INTERNAL_START((byte)16),
		CAMERA_DEVICE_TYPE_INTERNAL_END((byte)19),
		CAMERA_DEVICE_TYPE_WIRED_HDMI_PC_START((byte)20),
		CAMERA_DEVICE_TYPE_WIRED_HDMI_PC_END((byte)23), 
		CAMERA_DEVICE_TYPE_WIRED_HDMI_CAMERA_START((byte)24),
		CAMERA_DEVICE_TYPE_WIRED_HDMI_CAMERA_END((byte)27), 
		CAMERA_DEVICE_TYPE_WIRED_TYPEC_START((byte)28),
		CAMERA_DEVICE_TYPE_WIRED_TYPEC_END((byte)31), 
		CAMERA_DEVICE_TYPE_WIRELESS_START((byte)32),
		CAMERA_DEVICE_TYPE_WIRELESS_END((byte)35);

		private CameraDevTypeWithValue(byte value) {
			this.value = value; 
		}
		public final byte value;
	}

	/**
	 * The ordinal indexes DEV_CATEGORY_ARR. A new constant needs an entry in that table, or it
	 * reads 0 and takes the default name.
	 */
	public static enum CameraDevType {
		CAMERA_DEVICE_TYPE_USB,
		CAMERA_DEVICE_TYPE_INTERNAL,
		CAMERA_DEVICE_TYPE_WIRED_HDMI_PC,
		CAMERA_DEVICE_TYPE_WIRED_HDMI_CAMERA,
		CAMERA_DEVICE_TYPE_WIRED_TYPEC,
		CAMERA_DEVICE_TYPE_WIRELESS,
		CAMERA_DEVICE_TYPE_UNKNOWN;
	}
	
	public static class CameraDevCategory {
        /**
         * Sized from the enum, so every ordinal is a valid index. Entries the static block does
         * not set stay 0.
         */
        public static final int []DEV_CATEGORY_ARR = new int[CameraDevType.values().length];
        static
        {
            DEV_CATEGORY_ARR[CameraDevType.CAMERA_DEVICE_TYPE_WIRED_HDMI_PC.ordinal()]    =   2;
            DEV_CATEGORY_ARR[CameraDevType.CAMERA_DEVICE_TYPE_WIRED_TYPEC.ordinal()]   =   3;
            DEV_CATEGORY_ARR[CameraDevType.CAMERA_DEVICE_TYPE_INTERNAL.ordinal()]   =   6;
            DEV_CATEGORY_ARR[CameraDevType.CAMERA_DEVICE_TYPE_USB.ordinal()]  =   1;
            DEV_CATEGORY_ARR[CameraDevType.CAMERA_DEVICE_TYPE_WIRELESS.ordinal()]    =   4;
            DEV_CATEGORY_ARR[CameraDevType.CAMERA_DEVICE_TYPE_WIRED_HDMI_CAMERA.ordinal()]    =   5;
        }
    }
}
