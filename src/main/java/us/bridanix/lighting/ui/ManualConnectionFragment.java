/*
 * Modal dialog that connects the client to a host and port typed by the user. On view creation it
 * registers a local receiver for app-state broadcasts, fills the fields from a bundled JSON asset,
 * and moves the app to Connecting. The toolbar's connect item parses the port, calls connectTo,
 * and disables itself when the call succeeds. State broadcasts then either close the dialog
 * (connected, no wifi) or re-enable the item and show an error (disconnected). Cancelling
 * unregisters the receiver, moves the app to Disconnected and re-evaluates its state; dismissing
 * only unregisters.
 */
package us.bridanix.lighting.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Client;
import us.bridanix.lighting.utils.AssetReader;

public class ManualConnectionFragment extends BaseDialogFragment {
    /**
     * The fields and the toolbar are assigned in onViewCreated, and the menu listener and state
     * receiver read them afterwards.
     */
    private EditText hostnameField;
    private EditText portField;
    private Toolbar toolbar;

    /**
     * The neutral button has no listener, so OK only closes the alert.
     */
    private void showConnectionError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.connection_error);
        builder.setMessage(R.string.failed_connection_message);
        builder.setNeutralButton(R.string.ok, null);
        builder.show();
    }

    private final Toolbar.OnMenuItemClickListener menuListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean handled = false;
            // Only the connect item is handled; any other item returns false so the toolbar can
            // pass it on.
            if (item.getItemId() == R.id.connect) {
                final String host = hostnameField.getText().toString();
                final int port;
                try {
                    // An empty or non-numeric port such as "80a" shows the error and consumes the
                    // click without trying to connect.
                    port = Integer.parseInt(portField.getText().toString());
                } catch (NumberFormatException e) {
                    showConnectionError();
                    return true;
                }
                Client client = Application.getInstance().getClient();
                boolean result = false;
                // With no client, result stays false and the error is shown.
                if (client != null) {
                    result = client.connectTo(host, port, 5000);
                }

                if (result == false) {
                    showConnectionError();
                } else {
                    // Disabled while the attempt is pending; onDisconnected enables it again.
                    item.setEnabled(false);
                }
                handled = true;
            }

            return handled;
        }
    };

    private class StateReceiver extends Application.StateChangeReceiver {
        @Override
        protected void onDisconnected(Application.AppState appState) {
            super.onDisconnected(appState);
            // Returns the app to Connecting so the user can try another host from this same
            // dialog.
            Application.getInstance().transitionTo(Application.AppState.Connecting);
            toolbar.getMenu().findItem(R.id.connect).setEnabled(true);
            showConnectionError();
        }

        @Override
        protected void onConnected(Application.AppState appState) {
            super.onConnected(appState);
            // Closing here also runs onDismiss, which unregisters this receiver.
            ManualConnectionFragment.this.dismiss();
        }

        @Override
        protected void onNoWifi(Application.AppState appState) {
            super.onNoWifi(appState);
            // Only closes the dialog when the isAdded() check passes.
            if (ManualConnectionFragment.this.isAdded()) {
                ManualConnectionFragment.this.dismiss();
            }
        }
    };

    /**
     * One instance is registered in onViewCreated and unregistered in onDismiss and onCancel.
     */
    private BroadcastReceiver stateReceiver = new StateReceiver();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.manual_connection_activity, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog has no title bar because the layout's toolbar carries the title.
        setStyle(STYLE_NO_TITLE, R.style.AppTheme_Modal);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Application application = Application.getInstance();
        // Touches outside the dialog do not cancel it, so the Disconnected transition in onCancel
        // is not triggered by a stray tap.
        getDialog().setCanceledOnTouchOutside(false);

        // Only broadcasts whose action string exactly matches this filter reach the receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stateReceiver, new IntentFilter("ACTION_APP_STATE_CHANGED"));
        hostnameField = (EditText)view.findViewById(R.id.hostname_ip_field);
        portField = (EditText)view.findViewById(R.id.port_field);

        // Setup the toolbar.
        toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.manual_connection);
        toolbar.inflateMenu(R.menu.manual_connection_menu);
        toolbar.setOnMenuItemClickListener(menuListener);

        String hostnameString;
        String portString;

        try {
            // The asset supplies default field values; empty content leaves both fields blank.
            String s = AssetReader.readAsset(getActivity(), "virtual_connection_server.json");
            if (!TextUtils.isEmpty(s)) {
                JSONObject hostnameInfo = new JSONObject(s);
                // getString throws JSONException when a key is missing, which the catch below
                // handles by blanking both fields. The port is read as a string and parsed only on
                // connect.
                hostnameString = hostnameInfo.getString("host");
                portString = hostnameInfo.getString("port");

                hostnameField.setText(hostnameString);
                portField.setText(portString);
            } else {
                hostnameField.setText("");
                portField.setText("");
            }
        } catch (JSONException e) {
            Log.e("ManualConnection", "Failed to parse virtual_connection_server.json", e);
            hostnameField.setText("");
            portField.setText("");
        }

        // Runs after the receiver is registered, so state broadcasts that follow this transition
        // reach the dialog.
        application.transitionTo(Application.AppState.Connecting);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stateReceiver);
        Application application = Application.getInstance();
        // Cancelling abandons the manual attempt; determineAppState then works out the app's real
        // state.
        application.transitionTo(Application.AppState.Disconnected);
        application.determineAppState();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Unregisters on every dismissal, including the one that onConnected and onNoWifi trigger.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stateReceiver);
    }
}
