/*
 * Singleton phone-state listener that keeps the latest cellular signal strength, in dBm, in
 * signalDbm. The telephony manager is fetched once from the app context when the instance is
 * built, and getInstance creates that instance lazily. Each signal change either updates signalDbm
 * or logs why it could not, leaving the previous value in place.
 */
package app.text.links;

import android.content.Context;
import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import app.device.CommonUtils;
import app.util.DeviceUtils;

import base.env.AppEnvironment;

import java.util.List;

/**
 * SignalListener
 */
public class SignalListener extends PhoneStateListener {
    public static volatile SignalListener instance;

    /**
     * signalDbm
     */
    public int signalDbm;

    public TelephonyManager telephonyManager;

    /**
     * constructor
     */
    public SignalListener() {
        Context context = AppEnvironment.windowHelper.getAppContext();
        Object sv = context.getSystemService(Context.TELEPHONY_SERVICE);
        if (sv instanceof TelephonyManager) {
            telephonyManager = (TelephonyManager) sv;
        }
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        String logMsg;
        if (signalStrength == null) {
            logMsg = "signalStrength is null";
        } else if (telephonyManager != null
                && telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) { // check sim
            // A null telephonyManager skips this SIM check, so readings are still taken.
            logMsg = "SIM is none";
        } else if (!CommonUtils.isSdkAtLeast(Build.VERSION_CODES.Q)) {
            // Before Q the dBm figure comes from the CDMA reading or the GSM ASU value.
            if (!signalStrength.isGsm()) {
                signalDbm = signalStrength.getCdmaDbm();
                return;
            }
            int asu = signalStrength.getGsmSignalStrength();
            // ASU 99 means unknown; otherwise dBm = -113 + 2 * asu, so asu 15 gives -83 dBm.
            if (asu != 99) {
                signalDbm = -113 + 2 * asu;
                return;
            }
            logMsg = "GSM signal strength unknown";
        } else {
            List<CellSignalStrength> cssList = signalStrength.getCellSignalStrengths();
            if (cssList == null || cssList.size() == 0) {
                logMsg = "CellSignalStrength is null:";
            } else {
                // From Q on, only the first entry in the list is used.
                signalDbm = cssList.get(0).getDbm();
                return;
            }
        }
        DeviceUtils.logRdError("PhoneSignalStrength", logMsg);
    }

    /**
     * getInstance
     *
     * @return SignalListener
     */
    public static SignalListener getInstance() {
        // Double-checked locking: because the field is volatile, the second check inside the lock
        // sees an instance another thread created, so only one is built.
        if (instance == null) {
            synchronized (SignalListener.class) {
                if (instance == null) {
                    instance = new SignalListener();
                }
            }
        }
        return instance;
    }
}
