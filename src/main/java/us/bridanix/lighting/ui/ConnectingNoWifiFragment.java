/*
 * Connecting screen for when there is no wifi connection, using its own layout. It makes the
 * activity's remote button invisible on each resume and visible again when the fragment is
 * destroyed.
 */
package us.bridanix.lighting.ui;

import android.view.View;
import android.widget.Button;

import us.bridanix.lighting.R;

/**
 * A fragment shown when there is no wifi connection.
 *
 */
public class ConnectingNoWifiFragment extends ConnectingFragment {
    /**
     * Looks for the button inside the activity's R.id.content view and returns null when that
     * container is absent.
     */
    private Button findRemoteButton() {
        View contentView = getActivity().findViewById(R.id.content);
        return (contentView != null)? (Button)contentView.findViewById(R.id.remote_button) : null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Button remoteButton = findRemoteButton();
        if (remoteButton != null) {
            // Restores the button that onResume hid; the restore happens on destroy, not on pause.
            remoteButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getConnectingLayout() {
        return R.layout.connecting_no_wifi_view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Button remoteButton = findRemoteButton();
        if (remoteButton != null) {
            remoteButton.setVisibility(View.INVISIBLE);
        }
    }
}
