/*
 * Builds a SetSystemProperties command with no target ID. It accepts either one property or a list
 * and nests them under the key from SystemPropertyKeys.propertyList.
 */
package us.bridanix.lighting.client.command;

import us.bridanix.lighting.client.model.SystemPropertyKeys;
import us.bridanix.lighting.client.model.Property;
import us.bridanix.lighting.client.model.PropertyList;

public class SetSystemPropertiesCommand extends SetPropertiesCommand {

	public SetSystemPropertiesCommand(final Property property) {
		super("SetSystemProperties", property);
	}

	public SetSystemPropertiesCommand(final PropertyList properties) {
		super("SetSystemProperties", properties);
	}

	@Override
	protected String getPropertyKey() {
		return SystemPropertyKeys.propertyList.getKey();
	}

}
