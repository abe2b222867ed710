/*
 * Help screen for connection trouble that offers a link to the online manual and shows the action
 * bar with its own title.
 */
package us.bridanix.lighting.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;

import us.bridanix.lighting.R;

public class HavingTroubleActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.having_trouble_activity);

        // finish this screen on the close event
        getIntent().putExtra("EXTRA_FINISH_ON_CLOSE_EVENT", true);

        findViewById(R.id.read_manual_online).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the manual's address with ACTION_VIEW, so whatever app handles that
                // address shows it.
                Uri uri = Uri.parse(getString(R.string.online_manual_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // BaseActivity makes the toolbar the action bar here, so the title is set after it
        super.onPostCreate(savedInstanceState);
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.having_trouble_title);
        }

    }

}
