/*
 * Shows how many of the client's sorted zones are shades, and offers a sync button that dispatches
 * add-a-shade property commands. While the fragment is resumed, zoneReceiver listens for zone
 * changes, reloads the sorted zones, and recounts only when the list's idHash differs from the
 * previous one; it then writes the count into the view.
 */
package us.bridanix.lighting.ui.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Client;
import us.bridanix.lighting.client.model.IdentifiedList;
import us.bridanix.lighting.client.model.SystemPropertyKeys;
import us.bridanix.lighting.client.model.Zone;
import us.bridanix.lighting.client.command.SetSystemPropertiesCommand;
import us.bridanix.lighting.ui.ToolbarTitleFragment;

public class ShadesSettingsFragment extends ToolbarTitleFragment implements View.OnClickListener {

	/**
	 * Number of shades from the last count. It is 0 until the first recount, and onViewCreated()
	 * shows it as it stands.
	 */
	private int shadeCount = 0;
	/**
	 * The latest sorted zones from the client, null until the first refresh. Its idHash is
	 * compared on each broadcast.
	 */
	private IdentifiedList<Zone> zones = null;


	private void updateShadeCount() {
		Log.d("Shades", "updateNumberOfShades: " + shadeCount);
		// The text is the installed label, a space, then the count; a count of 2 appends " 2".
		String strNumInstalled = getResources().getString(R.string.shades_sync_shades_installed) + " " + shadeCount;
		TextView shades_installed = getView().findViewById(R.id.text_view_shades_installed);
		shades_installed.setText(strNumInstalled);
	}

	private BroadcastReceiver zoneReceiver = new Client.IntentReceiver() {
		@Override
		public void onClientIntent(Context context, Client.ClientIntent intent) {
			// A null list counts as hash 0 on either side of the comparison.
			int before = 0;
			if (zones != null)
				before = zones.idHash();

			zones = Application.getInstance().getClient().getSortedZones();

			int after = 0;
			if (zones != null)
				after = zones.idHash();

			Log.d("Shades", "onReceive: before = " + before + ", after = " + after + ", mZones = " + zones);
			// Equal hashes skip both the recount and the view update. Example: two shade zones and
			// one other zone give a shadeCount of 2.
			if (before != after) {
				shadeCount = 0;
				if (zones != null) {
					for (Zone z : zones) {
						Log.v("Shades", "onReceive: zone " + z.getId() + " is a " + z.getDeviceType());
						if (z.getDeviceType() == Zone.DeviceType.Shade)
							shadeCount++;
					}
				}
				updateShadeCount();
			}
		}
	};


	@Override
	public void onPause() {
		super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(zoneReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the root view is not attached here.
		return View.inflate(getActivity(), R.layout.shades_settings_view,null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Button syncButton = getView().findViewById(R.id.button_sync_shades);
		syncButton.setOnClickListener(this);

		updateShadeCount();
	}

	@Override
	protected Object getTitle() {
		return R.string.settings_row_title_shades;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_sync_shades:
				Log.d("Shades", "User clicked sync shades button");
				Client client = Application.getInstance().getClient();
				// Three separate commands are dispatched in the order disabled, enabled, disabled.
				// Each has a null callback, so no response is handled here.
				client.dispatchCommand(new SetSystemPropertiesCommand(SystemPropertyKeys.addAShadeDisabled), null);
				client.dispatchCommand(new SetSystemPropertiesCommand(SystemPropertyKeys.addAShadeEnabled), null);
				client.dispatchCommand(new SetSystemPropertiesCommand(SystemPropertyKeys.addAShadeDisabled), null);
				break;
			default:
				break;
		}
	}
	/**
	 * Registers for zone changes, then refreshes once at once. This runs before super.onResume(), unlike
	 * the list fragment.
	 */
	@Override
	public void onResume() {
        IntentFilter intentFilter = new IntentFilter("ACTION_ZONES_CHANGED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(zoneReceiver, intentFilter);
		// The refresh calls updateShadeCount, which needs the view. So onResume() must only run after the
		// view has been created.
		zoneReceiver.onReceive(getActivity(), new Client.ClientIntent()); // refresh once right away

		super.onResume();
	}

}
