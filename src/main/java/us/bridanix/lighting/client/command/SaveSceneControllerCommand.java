/*
 * Builds a SetSceneControllerProperties command for the controller ID under SCID, nesting the
 * properties under the key from SceneController.propertyListKey.
 */
package us.bridanix.lighting.client.command;

import us.bridanix.lighting.client.model.PropertyList;
import us.bridanix.lighting.client.model.SceneController;

public class SaveSceneControllerCommand extends SetPropertiesCommand {

	public SaveSceneControllerCommand(final int controllerId, final PropertyList properties) {
		super("SetSceneControllerProperties", "SCID", controllerId, properties);
	}

	@Override
	protected String getPropertyKey() {
		return SceneController.propertyListKey.getKey();
	}

}
