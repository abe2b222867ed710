/*
 * Builds a SetSceneProperties command for the scene ID under SID, nesting the properties under the
 * key from Scene.propertyListKey.
 */
package us.bridanix.lighting.client.command;

import us.bridanix.lighting.client.model.PropertyList;
import us.bridanix.lighting.client.model.Scene;

public class SetScenePropertiesCommand extends SetPropertiesCommand {

	public SetScenePropertiesCommand(int sceneId, PropertyList properties) {
		super("SetSceneProperties", "SID", sceneId, properties);
	}

	@Override
	protected String getPropertyKey() {
		return Scene.propertyListKey.getKey();
	}

}
