/*
 * Shows the firmware update state from the client's DeviceInfo and lets the user start an install.
 * After view setup it sends CheckForUpdate when nothing is pending, registers updateListener for
 * ACTION_SYSTEM_INFO_CHANGED, and calls the listener once to draw the current state. Every later
 * change redraws through refreshViews. Pressing install sends InstallUpdate and arms a 25-second
 * installTimeout on handler, which reports a remote hub error unless a broadcast shows the status
 * back at None first or the screen closes. Long presses on the version view and easter_egg open a
 * firmware channel dialog and toggle Client.discovering.
 */
package us.bridanix.lighting.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Client;
import us.bridanix.lighting.client.Command;
import us.bridanix.lighting.client.HubController;
import us.bridanix.lighting.client.ResponseCallback;
import us.bridanix.lighting.client.command.FirmwareUpdateCommand;
import us.bridanix.lighting.client.model.DeviceInfo;
import us.bridanix.lighting.client.model.UpdateState;
import us.bridanix.lighting.ui.MainActivity;
import us.bridanix.lighting.ui.UpdateActivity;
import us.bridanix.lighting.ui.ToolbarTitleFragment;
import us.bridanix.lighting.ui.dialog.DialogHelper;

public class UpdateFragment extends ToolbarTitleFragment {

    private static final String TAG = "UpdateFragment";
    private TextView titleView;
    private TextView versionView;
    private TextView currentVersionView;
    private View noneContent;
    private View downloadingContent;
    private View readyContent;
    private View installingContent;
    private TextView releaseNotesView;
    private ProgressBar downloadProgress;
    /**
     * Non-null only while the channel dialog is open. Both buttons set it to null, and
     * closeIfFinishing dismisses the dialog if it is still showing.
     */
    private AlertDialog channelDialog;
    private TextView easterEggView;
    private Button installButton;
    /**
     * Created in onViewCreated(View, Bundle); installTimeout is posted on it and removed from it.
     */
    private Handler handler;
    /**
     * Built on the first install press while connected and then reused; updateListener uses its
     * being non-null to decide whether to cancel a pending timeout.
     */
    private Runnable installTimeout;

    private void showChannelDialog() {
        // The text field is prefilled with the current firmware branch so the user edits it
        // instead of retyping it.
        final DeviceInfo info = Application.getInstance().getClient().getSystemInfo();

        final EditText channelInput = new EditText(getActivity());
        channelInput.setText(info.getFirmwareBranch());
        channelInput.setInputType(InputType.TYPE_CLASS_TEXT);
        channelInput.setSelection(channelInput.length());              // move cursor to end

        channelDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.settings_update_channel)
                .setView(channelInput)
                .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        channelDialog = null;
                    }
                })
                .setPositiveButton(R.string.alert_save, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        channelDialog = null;

                        String newBranch = channelInput.getText().toString();
                        // An empty entry sends nothing; any other text is sent as the branch of a
                        // FirmwareUpdateCommand.
                        if (!TextUtils.isEmpty(newBranch)) {
                            Application.getInstance().getClient().dispatchCommand(new FirmwareUpdateCommand(newBranch), new ResponseCallback(UpdateFragment.this,
                                    TAG));
                        }
                    }
                }).show();
    }

    private final Client.IntentReceiver updateListener = new Client.IntentReceiver() {

        @Override
        public void onClientIntent(Context context, Client.ClientIntent intent) {
            // Cancels the timeout only when connected, the status is None and an install timeout
            // exists. refreshViews runs on every intent whether or not that check passes.
            if (HubController.getInstance().isConnected()) {
                UpdateState updateState = Application.getInstance().getClient().getSystemInfo().getUpdateState();
                Log.d(TAG, "Install update status = " + updateState.getStatus());
                if (updateState.getStatus() == UpdateState.UpdateStatus.None) {
                    if (installTimeout != null) {
                        Log.d(TAG, "Successful install");
                        handler.removeCallbacks(installTimeout);
                    }
                }
            }
            refreshViews();
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        // Broadcasts ACTION_UPDATE_VISIBLE with false; onResume() sends the same action with true, so
        // receivers see this screen's visibility change.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                new Intent("ACTION_UPDATE_VISIBLE").putExtra("ACTION_PARAM_VISIBLE", false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_update, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleView = (TextView) view.findViewById(R.id.title);
        versionView = (TextView) view.findViewById(R.id.version);
        currentVersionView = (TextView) view.findViewById(R.id.current_version);
        noneContent = view.findViewById(R.id.content_none);
        downloadingContent = view.findViewById(R.id.content_downloading);
        readyContent = view.findViewById(R.id.content_ready);
        installingContent = view.findViewById(R.id.content_installing);
        releaseNotesView = (TextView) view.findViewById(R.id.release_notes);
        downloadProgress = (ProgressBar) view.findViewById(R.id.downloading_progress);
        easterEggView = (TextView) view.findViewById(R.id.easter_egg);

        handler = new Handler();
        installTimeout = null;

        installButton = (Button) view.findViewById(R.id.install);
        installButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The timeout is armed only when connected, but the InstallUpdate command is sent
                // in either case.
                if (HubController.getInstance().isConnected()) {
                    // The same Runnable is reused, so a second press posts it a second time.
                    // removeCallbacks in updateListener removes every pending post of it at once.
                    if (installTimeout == null) {
                        installTimeout = new Runnable() {
                            public void run() {
                                Log.d(TAG, "Hub is not responding to our install command");
                                MainActivity.getInstance().showRemoteHubError();
                            }
                        };
                    }
                    // Report the hub as unresponsive if the install is not confirmed in time.
                    handler.postDelayed(installTimeout, 25000);
                }
                Application.getInstance().getClient().dispatchCommand(new Command("InstallUpdate"), new ResponseCallback(UpdateFragment.this, TAG));

                // Calls setSkipNotDiscoveredLogin(true) on MainActivity before this screen may
                // finish.
                MainActivity.getInstance().setSkipNotDiscoveredLogin(true);

                // When hosted by UpdateActivity, the activity finishes with RESULT_OK right after
                // sending, and closeIfFinishing removes the timeout with the screen.
                if (getActivity() instanceof UpdateActivity) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            }
        });

        versionView.setClickable(true);
        versionView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The channel dialog opens only while the None content is visible, meaning no
                // update is downloading, ready or installing.
                if (noneContent.getVisibility() == View.VISIBLE) {
                    showChannelDialog();
                }
                return true;
            }
        });

        easterEggView.setClickable(true);
        easterEggView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Flips the static Client.discovering flag, which is shared by every user of
                // Client, and shows the new value in a toast.
                Client.discovering = !Client.discovering;
                DialogHelper.showToast("Debug Mode: " + (Client.discovering ? "on" : "off"));
                return true;
            }
        });

        // Checks for an update only when the status is None, so a download or install already
        // under way is not asked for again.
        if (Application.getInstance().getClient().getSystemInfo().getUpdateState().getStatus() == UpdateState.UpdateStatus.None) {
            Application.getInstance().getClient().dispatchCommand(new Command("CheckForUpdate"), new ResponseCallback(this, TAG));
        }

        IntentFilter filter = new IntentFilter("ACTION_SYSTEM_INFO_CHANGED");

        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateListener, filter);
        // Calling the listener directly draws the current state at once instead of waiting for the
        // first broadcast.
        updateListener.onClientIntent(getActivity(), new Client.ClientIntent());
    }

    @Override
    protected Object getTitle() {
        return R.string.settings_row_title_updates;
    }

    /**
     * Reads the client's DeviceInfo again on each call instead of caching it, so it always draws
     * the latest state.
     */
    public void refreshViews() {
        DeviceInfo info = Application.getInstance().getClient().getSystemInfo();
        UpdateState state = info.getUpdateState();

        UpdateState.UpdateStatus status = state.getStatus();

        // Exactly one of the four content views is visible, matching the status; a status outside
        // these four hides all of them.
        noneContent.setVisibility(status == UpdateState.UpdateStatus.None ? View.VISIBLE : View.GONE);
        downloadingContent.setVisibility(status == UpdateState.UpdateStatus.Downloading ? View.VISIBLE : View.GONE);
        readyContent.setVisibility(status == UpdateState.UpdateStatus.Ready ? View.VISIBLE : View.GONE);
        installingContent.setVisibility(status == UpdateState.UpdateStatus.Installing ? View.VISIBLE : View.GONE);

        // For None the version line shows the installed firmware and this line is hidden.
        // Downloading and Ready show both the update version and the installed version, while
        // Installing shows only the update version.
        String currentVersionStr = String.format(getString(R.string.settings_installed_version_format), info.getFirmwareVersion());
        currentVersionView.setText(currentVersionStr);
        String versionStr = getString(R.string.settings_update_version_format);

        switch (status) {
            case None:
                titleView.setText(R.string.settings_update_title_none);
                versionStr = String.format(versionStr, info.getFirmwareVersion());
                currentVersionView.setVisibility(View.GONE);

                break;
            case Downloading:
                titleView.setText(R.string.settings_update_title_downloading);
                versionStr = String.format(versionStr, state.getUpdateVersion());
                currentVersionView.setVisibility(View.VISIBLE);

                break;
            case Ready:
                titleView.setText(R.string.settings_update_title_ready);
                versionStr = String.format(versionStr, state.getUpdateVersion());
                currentVersionView.setVisibility(View.VISIBLE);

                break;
            case Installing:
                titleView.setText(R.string.settings_update_title_installing);
                versionStr = String.format(versionStr, state.getUpdateVersion());
                currentVersionView.setVisibility(View.GONE);

                break;
        }

        versionView.setText(versionStr);
        // Progress and release notes come from the same UpdateState, whatever the status is.
        downloadProgress.setProgress(state.getDownloadProgress());
        releaseNotesView.setText(state.getReleaseNotes());
    }

    @Override
    protected void closeIfFinishing() {
        super.closeIfFinishing();

        // Unregisters updateListener, matching the registration in onViewCreated(View, Bundle), so no later
        // broadcast redraws views that are gone.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateListener);
        // Without the listener nothing could cancel a pending install timeout, so it goes too.
        if (installTimeout != null) {
            handler.removeCallbacks(installTimeout);
        }

        if (channelDialog != null) {
            channelDialog.dismiss();
            channelDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sends the visible=true counterpart of the broadcast in onPause().
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                new Intent("ACTION_UPDATE_VISIBLE").putExtra("ACTION_PARAM_VISIBLE", true));
    }
}
