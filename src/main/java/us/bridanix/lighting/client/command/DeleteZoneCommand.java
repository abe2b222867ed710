/*
 * Builds a DeleteZone command that carries the zone ID under ZID.
 */
package us.bridanix.lighting.client.command;

import us.bridanix.lighting.client.Command;

public class DeleteZoneCommand extends Command {

	public DeleteZoneCommand(final int zoneId) {
		super("DeleteZone", "ZID", zoneId);
	}

}
