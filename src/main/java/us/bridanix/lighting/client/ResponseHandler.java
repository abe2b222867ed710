/*
 * Callback that receives a sent command together with the response it produced.
 */
package us.bridanix.lighting.client;

public interface ResponseHandler {

	void handle(Command command, Response response);
}
