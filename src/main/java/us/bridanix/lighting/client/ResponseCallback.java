/*
 * Handles one client reply. It pulls the command and the response out of the intent and always
 * calls onResponse first. It then calls onFailure if ErrorDialogs.showErrorDialog returns true for
 * the held activity, and onSuccess otherwise. By default it then unregisters itself from the
 * LocalBroadcastManager. Subclasses override only the three hooks, because the dispatch method is
 * final.
 */
package us.bridanix.lighting.client;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.lang.ref.WeakReference;

import us.bridanix.lighting.utils.ErrorDialogs;

public class ResponseCallback extends us.bridanix.lighting.client.Client.IntentReceiver {

	/**
	 * Held weakly so a pending callback does not keep the activity reachable; getActivity can
	 * therefore return null, and that null is passed to showErrorDialog as it is.
	 */
	private final WeakReference<Activity> activityRef;
	private final String logTag;

	private final WeakReference<Fragment> fragmentRef;

	private final boolean shouldUnregister;

	private ResponseCallback(final Activity activity, final Fragment fragment,
			final String logTag, final boolean shouldUnregister) {
		this.activityRef = new WeakReference<Activity>(activity);
		this.logTag = logTag;
		this.fragmentRef = new WeakReference<Fragment>(fragment);
		this.shouldUnregister = shouldUnregister;
	}

	public ResponseCallback(final Activity activity, final String logTag) {
		this(activity, null, logTag, true);
	}

	public ResponseCallback(final Activity activity, final String logTag,
			final boolean shouldUnregister) {
		this(activity, null, logTag, shouldUnregister);
	}

	public ResponseCallback(final Fragment fragment, final String logTag) {
		// The activity reference is whatever fragment.getActivity() returns when this is constructed; the
		// fragment itself is also kept for getFragment.
		this(fragment.getActivity(), fragment, logTag, true);
	}

	protected Activity getActivity() {
		return activityRef.get();
	}

	protected Fragment getFragment() {
		return fragmentRef.get();
	}

	@Override
	public final void onClientIntent(final Context context,
									 final Client.ClientIntent clientIntent) {
		Command command = clientIntent.getCommand();
		Response response = clientIntent.getResponse();
		onResponse(command, response);
		if (ErrorDialogs.showErrorDialog(getActivity(), response)) {
			Log.e(logTag, "Command failed: " + response.getErrorText());
			onFailure(command, response);
		} else {
			onSuccess(command, response);
		}
		// With the default of true, this receiver handles at most one intent; passing false keeps
		// it registered until it is removed elsewhere.
		if (shouldUnregister) {
			android.support.v4.content.LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
		}
	}

	public void onFailure(Command command, Response response) {
		// Default behavior: do nothing
	}

	public void onResponse(Command command, Response response) {
		// Default behavior: do nothing
	}

	public void onSuccess(Command command, Response response) {
		// Default behavior: do nothing
	}

}
