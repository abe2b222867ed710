/*
 * Builds a RunScene command that carries the scene ID under SID.
 */
package us.bridanix.lighting.client.command;

import us.bridanix.lighting.client.Command;

public class RunSceneCommand extends Command {

	public RunSceneCommand(int sceneId) {
		super("RunScene", "SID", sceneId);
	}

}
