/*
 * Builds a SetSystemProperties command with no target ID. It accepts either one property or a list
 * and nests them under the key from SystemPropertyKeys.propertyList.
 */
package us.bridanix.lighting.client.command;

import us.bridanix.lighting.client.model.SystemPropertyKeys;
import us.bridanix.lighting.client.model.Property;
import us.bridanix.lighting.client.model.PropertyList;

public class SetPropertiesRequest extends SetPropertiesCommand {

	public SetPropertiesRequest(final Property property) {
		super("SetSystemProperties", property);
	}

	public SetPropertiesRequest(final PropertyList properties) {
		super("SetSystemProperties", properties);
	}

	@Override
	protected String getPropertyKey() {
		return SystemPropertyKeys.propertyList.getKey();
	}

}
