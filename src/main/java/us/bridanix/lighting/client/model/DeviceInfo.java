/*
 * Holds a device's firmware, model, address and update details, either read from a response or
 * left at default "Fake" strings until setters supply values. Reads and writes of the firmware
 * version lock the object, so a value set on one thread is seen by a poller on another.
 * waitForFirmwareVersion polls that field until it holds a value without "Fake".
 * getFirmwareVersionNumber and isNewFirmware build on that poll, so both can block for about five
 * seconds.
 */
package us.bridanix.lighting.client.model;

import android.os.SystemClock;

import org.json.JSONObject;

import us.bridanix.lighting.client.Response;
import us.bridanix.lighting.utils.FormatUtils;

public class DeviceInfo extends JSONObject {
    private String firmwareVersion = "Fake FirmwareVersion";
    private String firmwareDate = "Fake FirmwareDate";
    private String model = "Fake Model";
    private String macAddress = "Fake MACAddress";
    private String firmwareBranch = "latest-artik";
    private final UpdateState updateState;
    private String setupState = "Fake Setup State";

    public DeviceInfo(Response response) {
        firmwareVersion = response.optString("FirmwareVersion", "");
        firmwareDate = response.optString("FirmwareDate");
        model = response.optString("Model");
        macAddress = response.optString("MACAddress");
        firmwareBranch = response.optString("FirmwareBranch");
        updateState = new UpdateState(response.optJSONObject("UpdateState"));
        // Not part of the response; setSetupState sets it later.
        setupState = null;
    }

    public DeviceInfo() {
        updateState = new UpdateState();
    }

    public String getFirmwareVersion() {
        // Locks the object, as the setter does, so a new value set on another thread is seen.
        synchronized (this) {
            return firmwareVersion;
        }
    }

    /**
     * Polls every 100 ms for a version that is non-null and free of "Fake", and returns the last
     * value read even if it never got one. With 5000 ms, tryCount is 50, which gives up to 51
     * reads and 51 sleeps, about 5.1 s. With 50 ms, tryCount is 0, which gives one read and one
     * sleep. Zero reads once without waiting, and a negative timeout skips the loop and returns
     * null.
     */
    public String waitForFirmwareVersion(int timeOutMs) {
        if (timeOutMs != 0) {
            boolean done = false;
            int tryCount = timeOutMs / 100;
            String ver = null;

            for (int times = 0; times <= tryCount && !done; times++) {
                ver = getFirmwareVersion();
                if (ver != null && !ver.contains("Fake"))
                    done = true;
                else
                    SystemClock.sleep(100);
            }
            return ver;
        } else {
            return getFirmwareVersion();
        }
    }

    public void setFirmwareVersion(String firmwareVersion) {
        synchronized (this) {
            this.firmwareVersion = firmwareVersion;
        }
    }

    public long getFirmwareVersionNumber() {
        return FormatUtils.parseVersionCode(waitForFirmwareVersion(5000));
    }

    public void setSetupState(String setupState) {
        synchronized (this) {
            this.setupState = setupState;
        }
    }

    public String getMacAddress() {
        synchronized (macAddress) {
            return macAddress;
        }
    }

    public String getFirmwareBranch() {
        synchronized (firmwareBranch) {
            return firmwareBranch;
        }
    }

    public UpdateState getUpdateState() {
        synchronized (updateState) {
            return updateState;
        }
    }

    /**
     * Blocks the same way as getFirmwareVersionNumber, then compares the parsed code with the
     * fixed threshold 30000.
     */
    public boolean isNewFirmware() {
        final long newFirmwareVersionNumber = 30000;
        return getFirmwareVersionNumber() >= newFirmwareVersionNumber;
    }
}
