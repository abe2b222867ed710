/*
 * List row for recently run scenes, showing the scene's name and a progress spinner while it runs;
 * the adapter builds it whenever the recent segment is selected.
 */
package us.bridanix.lighting.ui.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import us.bridanix.lighting.R;
import us.bridanix.lighting.client.model.Scene;

public class RecentSceneRow extends DashboardSceneRow {
    private TextView nameView;
    private ProgressBar runningIndicator;

    public RecentSceneRow(Context context) {
        super(context);
        init();
    }

    public RecentSceneRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecentSceneRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.recent_scene_row, this, true);

        nameView = (TextView) findViewById(R.id.name);
        runningIndicator = (ProgressBar) findViewById(R.id.running);
    }

    @Override
    public void setScene(Scene scene) {
        super.setScene(scene);

        nameView.setText(scene.getDisplayName());
        // When the scene is idle the spinner is removed from the layout, not just hidden.
        runningIndicator.setVisibility(scene.isRunning() ? View.VISIBLE : View.GONE);
    }
}
