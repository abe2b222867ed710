/*
 * Reads the result fields of a reply packet, returning fallback values instead of throwing when a
 * field is missing.
 */
package us.bridanix.lighting.client;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Response extends Packet {

	public Response(final JSONObject response) throws JSONException {
		super(response);
	}

	public String getErrorMessage(final Context context) {
		// A missing ErrorCode counts as 0, which maps to NONE and therefore to an empty message.
		int errorCode = optInt("ErrorCode", 0);
		return ErrorCode.fromCode(errorCode).getMessage(context, errorCode);
	}

	public String getStatus() {
		try {
			return getString("Status");
		} catch (JSONException ex) {
			Log.e("Packet", "Could not get response status", ex);
			// The fallback is the literal "Error", which ErrorCodes.isSuccess treats as a failure.
			return "Error";
		}
	}

	public boolean hasError() {
		return has("ErrorCode") && optInt("ErrorCode", 0) != 0;
	}

	public String getErrorText() {
		try {
			return getString("ErrorText");
		} catch (JSONException ex) {
			Log.e("Packet", "Could not get response error text", ex);
			return "";
		}
	}

}
