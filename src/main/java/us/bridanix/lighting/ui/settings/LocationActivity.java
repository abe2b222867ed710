/*
 * Hosts the location settings screen as a FragmentStackActivity whose content comes entirely from
 * the location_activity layout.
 */
package us.bridanix.lighting.ui.settings;

import android.os.Bundle;

import us.bridanix.lighting.R;
import us.bridanix.lighting.ui.FragmentStackActivity;

public class LocationActivity extends FragmentStackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.location_activity);
    }
}
