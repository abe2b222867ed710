/*
 * Builds outgoing packets. The public constructors take only a service name or copy an existing
 * JSON object. The protected one also writes a single integer identifier field, which the scene
 * and zone commands use.
 */
package us.bridanix.lighting.client;

import android.text.TextUtils;
import android.util.Log;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public class Command extends Packet {

	public Command(final String service) {
		super(service);
	}
	protected Command(final String service, final String id_key, final int id_val) {
		super(service);
		// The key is checked only after the service and ID have been written.
		Assert.assertFalse(TextUtils.isEmpty(id_key));

		try {
			put(id_key, id_val);
		} catch (JSONException ex) {
			Log.e("Command", "Could not generate command", ex);
		}
	}

	public Command(final JSONObject command) throws JSONException {
		super(command);
	}

}
