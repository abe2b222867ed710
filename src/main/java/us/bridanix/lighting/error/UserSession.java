/*
 * Holds the signed-in user's ID, name, email and creation time in one process-wide instance, and
 * copies them to and from preferences through PreferenceUtils. save writes all four fields under
 * fixed keys and restore reads the same keys back, so a key renamed in one method must change in
 * the other too.
 */
package us.bridanix.lighting.error;

import android.content.Context;
import android.util.Log;

import us.bridanix.lighting.utils.PreferenceUtils;

public class UserSession {

	private static UserSession instance = new UserSession();
	private static final String logTag = UserSession.class.getSimpleName();
	
	private UserSession() {}
	
	public static UserSession getInstance() {
		return instance;
	}

	private String  userId = null;
	private String  userName = null;
	private String  userEmail = null;
	/**
	 * Stays 0 until set or restored.
	 */
	private long  createdOn = 0;

	public void setCreatedOn(long time) {
		createdOn = time;
		Log.d(logTag, "User createdOn set to " + createdOn );
	}
	
	/**
	 * Writes the current values as they stand, including any null fields.
	 */
	public void save(Context context) {
		
		PreferenceUtils.putString("userID",		userId,		context);
		PreferenceUtils.putString("userEmail",		userEmail, 	context);
		PreferenceUtils.putString("userName",		userName, 	context);
		PreferenceUtils.putLong  ("userCreated",	createdOn,	context);
		
	}

	public void setUserId(String id) {
		userId = id;
		Log.d(logTag, "User ID set to " + userId );
	}
	
	public String getUserId() {
		return userId;
	}
	
	public void setUserName(String name) {
		userName = name;
		Log.d(logTag, "User name set to " + userName );
	}
	
	public boolean restore(Context context) {
		
		userId		= PreferenceUtils.getString("userID", context);
		userEmail 	= PreferenceUtils.getString("userEmail", context);
		userName 	= PreferenceUtils.getString("userName", context);
		createdOn	= PreferenceUtils.getLong  ("userCreated", context);
		
		Log.d(logTag, "Restoring saved user data..."
				+ "\nId = " + userId
				+ "\nEmail = " + userEmail
				+ "\nName = " + userName
				+ "\nCreated On = " + createdOn );
		// Reports success from the user ID alone; name, email and creation time may still be empty
		// after a true result.
		return (userId != null);
		
	}

	public String getUserName() {
		return userName;
	}
	
	public void setUserEmail(String email) {
		userEmail = email;
		Log.d(logTag, "User email set to " + userEmail );
	}

	public String getUserEmail() {
		return userEmail;
	}

	public long getCreatedOn() {
		return createdOn;
	}
	
}
