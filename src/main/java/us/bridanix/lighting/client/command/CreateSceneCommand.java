/*
 * Builds a CreateScene command with no scene ID, placing the given properties under the same key
 * that scene property updates use.
 */
package us.bridanix.lighting.client.command;

import us.bridanix.lighting.client.model.PropertyList;
import us.bridanix.lighting.client.model.Scene;

/**
 * Used to create a scene
 */
public class CreateSceneCommand extends SetPropertiesCommand {

	public CreateSceneCommand(final PropertyList properties) {
		super("CreateScene", properties);
	}

	@Override
	protected String getPropertyKey() {
		return Scene.propertyListKey.getKey();
	}

}
