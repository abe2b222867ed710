/*
 * Wraps a JSON object as a message carrying a Service name and a numeric ID. New packets get their
 * ID from the native generatePacketId. Packets built from an existing JSONObject keep whatever
 * fields it already had. The getters log JSON errors and fall back to 0 or an empty string instead
 * of throwing.
 */
package us.bridanix.lighting.client;

import android.text.TextUtils;
import android.util.Log;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public class Packet extends JSONObject {

	public Packet(final String service) {
		// A null or empty service fails this assertion before any field is written.
		Assert.assertFalse(TextUtils.isEmpty(service));
		try {
			put("Service", service);
			put("ID", generatePacketId());
		} catch (JSONException ex) {
			Log.e("Packet", "Could not generate JSON object", ex);
		}
	}

	public Packet(final JSONObject packet) throws JSONException {
		// Copies the source by serialising it to text and reparsing it, so later edits to either
		// object do not affect the other; no new ID is generated.
		super(packet.toString());
	}

	private static native int generatePacketId();

	public int getId() {
		int id = 0;
		try {
			// Without an ID field this logs the error and returns 0.
			id = getInt("ID");
		} catch (JSONException ex) {
			Log.e("Packet", "Could not get packet ID", ex);
		}
		return id;
	}

	public void setAppContextId(final int appContextId) {
		try {
			put("AppContextId", appContextId);
		} catch (JSONException ex) {
			Log.e("Packet", "Could not set packet app context Id", ex);
		}
	}

	public String getService() {
		try {
			if (has("Service")) {
				return getString("Service");
			}
		} catch (JSONException ex) {
			Log.e("Packet", "Could not get packet service", ex);
		}
		return "";
	}

	public int getAppContextId() {
		try {
			if (has("AppContextId")) {
				return getInt("AppContextId");
			}
		} catch (JSONException ex) {
			Log.e("Packet", "Could not get packet app context Id", ex);
		}
		return 0;
	}

}
