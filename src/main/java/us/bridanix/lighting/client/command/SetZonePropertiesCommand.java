/*
 * Builds a SetZoneProperties command for the zone ID under ZID. A single property is wrapped in a
 * one-item PropertyList, and all values nest under the key from Zone.propertyListKey.
 */
package us.bridanix.lighting.client.command;

import us.bridanix.lighting.client.model.Property;
import us.bridanix.lighting.client.model.PropertyList;
import us.bridanix.lighting.client.model.Zone;

public class SetZonePropertiesCommand extends SetPropertiesCommand {

	public SetZonePropertiesCommand(final int zoneId, final Property property) {
		super("SetZoneProperties", "ZID", zoneId, property);
	}

	public SetZonePropertiesCommand(final int zoneId, final PropertyList properties) {
		super("SetZoneProperties", "ZID", zoneId, properties);
	}

	@Override
	protected String getPropertyKey() {
		return Zone.propertyListKey.getKey();
	}

}
