/*
 * Builds a DeleteSceneController command that carries the given controller ID under the SCID key.
 */
package us.bridanix.lighting.client.command;

import us.bridanix.lighting.client.Command;

public class RemoveSceneControllerCommand extends Command {

	public RemoveSceneControllerCommand(final int sceneControllerId) {
		super("DeleteSceneController", "SCID", sceneControllerId);
	}

}
