/*
 * Classifies status strings: only "Success" and "Started" count as success, so null or any other
 * text is a failure.
 */
package us.bridanix.lighting.client;

public class ErrorCodes {

	public static boolean isSuccess(final String errorCode) {
		return ("Success".equals(errorCode) || "Started".equals(errorCode));
	}

	public static boolean isFailure(final String errorCode) {
		return !isSuccess(errorCode);
	}
}
