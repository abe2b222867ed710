/*
 * Holds a firmware update's status, target version, notes and download progress. These are either
 * parsed from an update-state JSON object or kept at their defaults and then set field by field.
 */
package us.bridanix.lighting.client.model;

import org.json.JSONObject;

public class UpdateState {

    public enum UpdateStatus {
        None,
        Downloading,
        Installing,
        Ready;

        /**
         * Matches the exact, case-sensitive constant name, so null, empty or unknown text gives
         * None.
         */
        static UpdateStatus parse(String value) {
            UpdateStatus[] states = values();
            for (int i = 0; i < states.length; i++) {
                if (states[i].name().equals(value))
                    return states[i];
            }
            return None;
        }
    }

    private UpdateStatus status = UpdateStatus.None;
    private String updateVersion = "Fake UpdateFirmwareVersion";
    private String releaseNotes = "Fake ReleaseNotes";
    private int downloadProgress = 0;

    public UpdateState() {
    }

    UpdateState(JSONObject updateState) {
        // The object must be non-null. Missing strings read as empty text through optString,
        // replacing the "Fake" defaults, and a missing progress reads as 0.
        status = UpdateStatus.parse(updateState.optString("Status"));
        updateVersion = updateState.optString("UpdateVersion");
        releaseNotes = updateState.optString("ReleaseNotes");
        downloadProgress = updateState.optInt("DownloadProgress", 0);
    }

    public UpdateStatus getStatus() {
        return status;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public void setStatus(String status) {
        // Unknown text sets None, as in parsing.
        this.status = UpdateStatus.parse(status);
    }

    public String getUpdateVersion() {
        return updateVersion;
    }

    public void setUpdateVersion(String updateVersion) {
        this.updateVersion = updateVersion;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }

    public void setReleaseNotes(String releaseNotes) {
        this.releaseNotes = releaseNotes;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }
}
