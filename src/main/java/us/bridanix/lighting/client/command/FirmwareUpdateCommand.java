/*
 * Builds a FirmwareUpdate command with a fixed Host value and the caller's branch name; a JSON
 * failure is logged and leaves the command only partly filled.
 */
package us.bridanix.lighting.client.command;

import android.util.Log;

import org.json.JSONException;

import us.bridanix.lighting.client.Command;

public class FirmwareUpdateCommand extends Command {

	public FirmwareUpdateCommand(final String branch) {
		super("FirmwareUpdate");
		try {
			put("Host", "update-server.example");
			put("Branch", branch);
		} catch (JSONException ex) {
			Log.e("FirmwareUpdate", "Could not create command", ex);
		}
	}
}
