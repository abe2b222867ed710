/*
 * Variant of the connecting screen for when nothing has been discovered. It swaps in a connecting
 * view with a link to the online manual, and wires that link after the base class has built the
 * screen.
 */
package us.bridanix.lighting.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import us.bridanix.lighting.R;

public class NotDiscoveredFragment extends ConnectingFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // This view can be found only because super has already inserted the not-discovered layout
        // into the placeholder.
        view.findViewById(R.id.read_manual_online).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getString(R.string.online_manual_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    protected int getConnectingLayout() {
        return R.layout.connecting_not_discovered_view;
    }

}
