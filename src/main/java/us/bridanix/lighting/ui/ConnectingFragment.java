package us.bridanix.lighting.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import junit.framework.Assert;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.utils.FormatUtils;

public class ConnectingFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(getMainLayout(), container, false);

        String versionString = Application.getInstance().getAppVersionName();
        if (versionString != null) {
            ((TextView) view.findViewById(R.id.app_title)).setText(getString(R.string.app_name) + " " + FormatUtils.getBaseVersion(versionString));
        }

        // The cast requires the root of the connecting layout to be a LinearLayout.
        View connectingView = inflater.inflate(getConnectingLayout(), null);
        LinearLayout placeholder = (LinearLayout) view.findViewById(R.id.placeholder);
        placeholder.addView((LinearLayout) connectingView);

        View remoteButton = view.findViewById(R.id.remote_button);
        remoteButton.setVisibility(View.VISIBLE);
        remoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the button first, then restarts the app, marks the user logged in and
                // moves the app state to Disconnected and then NotDiscovered, in that order.
                v.setVisibility(View.INVISIBLE);
                Application.getInstance().restart();
                LoginActivity.setLoggedIn(true);
                Application.getInstance().transitionTo(Application.AppState.Disconnected);
                Application.getInstance().transitionTo(Application.AppState.NotDiscovered);
            }
        });

        View copyrightView = view.findViewById(R.id.copyrightView);
        copyrightView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DialogFragment newFragment = new ManualConnectionFragment();
                newFragment.show(getFragmentManager(), "fragment_connection");
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

        return view;
    }

    protected int getMainLayout() {
        return R.layout.main_connecting;
    }

    protected int getConnectingLayout() {
        return R.layout.connecting_view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fails when the host is not an AppCompatActivity, since the action bar is taken from
        // getSupportActionBar.
        Assert.assertTrue(getActivity() instanceof AppCompatActivity);
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

    }


}
