/*
 * Maps the numeric error codes found in responses to string resources. fromCode finds the matching
 * constant, and getMessage formats that constant's resource with the raw code so the text can
 * include it.
 */
package us.bridanix.lighting.client;

import android.content.Context;

import us.bridanix.lighting.R;

public enum ErrorCode {

	NONE(0, 0),
	USR_NO_SPACE_LEFT_FOR_SCENE_ADDITION(1000, R.string.error_no_space_left_scene),
	USR_AddASceneController_NO_SLOTS_LEFT_IN_ARRAY(1001, R.string.error_no_space_left_scene_controller),
	USR_AddALight_NO_SLOTS_LEFT_IN_ARRAY(1002, R.string.error_no_space_left_zone),
	USR_FIRMWARE_IMAGE_IS_NOT_READY_TO_BE_INSTALLED(1003, R.string.error_general_error),
	USR_JSON_PACKET_EXCEEDS_MAX_BUFFER_SIZE(1004, R.string.error_general_error),
	USR_NO_ELEMENTS_IN_ZoneList_ARRAY(1005, R.string.error_general_error),
	USR_TOO_MANY_ZONES_IN_THE_SCENE(1006, R.string.error_scene_zone_list_too_many_zone),
	USR_DUPLICATE_ZONE_NAME(1007, R.string.error_duplicate_zone_name),
	USR_DUPLICATE_SCENE_NAME(1008, R.string.error_duplicate_scene_name),
	USR_DUPLICATE_SCENE_CONTROLLER_NAME(1009, R.string.error_duplicate_scene_controller_name),

	UNKNOWN(-1, R.string.error_general_error);

	private final int code;
	private final int messageResId;

	private ErrorCode(final int code, final int messageResId) {
		this.code = code;
		this.messageResId = messageResId;
	}

	/**
	 * Linear scan over values(). Any code that is not listed, for example 42, yields UNKNOWN,
	 * whose message is the general error text formatted with 42.
	 */
	public static ErrorCode fromCode(final int code) {
		ErrorCode[] allCodes = ErrorCode.values();

		for (int i = 0; i < allCodes.length; i++) {
			if (allCodes[i].code == code) {
				return allCodes[i];
			}
		}

		return UNKNOWN;
	}

	public String getMessage(final Context context, final int errorCode) {
		// NONE has resource 0, so a zero code gives an empty message instead of a resource lookup.
		if (messageResId != 0) {
			return String.format(context.getString(messageResId), errorCode);
		} else {
			return "";
		}
	}
}
