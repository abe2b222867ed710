/*
 * Fragment stack screen for updates that uses the update_activity layout.
 */
package us.bridanix.lighting.ui;

import android.os.Bundle;

import us.bridanix.lighting.R;

public class UpdateActivity extends FragmentStackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.update_activity);

        // finish this screen on the close event
        getIntent().putExtra("EXTRA_FINISH_ON_CLOSE_EVENT", true);
    }
}
