/*
 * Builds a DeleteScene command that carries the scene ID under SID.
 */
package us.bridanix.lighting.client.command;

import us.bridanix.lighting.client.Command;

public class DeleteSceneCommand extends Command {

	public DeleteSceneCommand(final int sceneId) {
		super("DeleteScene", "SID", sceneId);
	}

}
