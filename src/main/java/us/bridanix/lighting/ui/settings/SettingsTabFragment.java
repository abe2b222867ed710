package us.bridanix.lighting.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import us.bridanix.lighting.R;
import us.bridanix.lighting.ui.MainActivity;
import us.bridanix.lighting.ui.ToolbarTitleFragment;

/**
 * Container for the settings tab. It hosts SettingsListFragment in settings_tab_content, where the
 * settings screens replace one another.
 */
public class SettingsTabFragment extends ToolbarTitleFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_tab_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adds the list fragment only while the tab holds no screen, so a restored settings
        // screen and its back stack stay when the view is created again.
        if (getChildFragmentManager().findFragmentById(R.id.settings_tab_content) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.settings_tab_content, new SettingsListFragment())
                    .commit();
        }
    }

    @Override
    protected Object getTitle() {
        return !MainActivity.remoteMode
                ? R.string.tab_settings
                : R.string.ra_tab_remote_settings;
    }

}
