/*
 * List row for an upcoming scheduled scene, showing its name, formatted schedule and a running
 * spinner, plus a switch that sets the scene's skip flag. setScene binds the views, and flipping
 * the switch sends a SetScenePropertiesCommand for whichever scene the row currently holds.
 */
package us.bridanix.lighting.ui.dashboard;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.model.Property;
import us.bridanix.lighting.client.model.PropertyList;
import us.bridanix.lighting.client.model.Scene;
import us.bridanix.lighting.client.command.SetScenePropertiesCommand;
import us.bridanix.lighting.utils.FormatUtils;

public class UpcomingSceneRow extends DashboardSceneRow {
    private TextView nameView;
    private TextView scheduleView;
    private ProgressBar runningIndicator;
    private SwitchCompat skipSwitch;

    public UpcomingSceneRow(Context context) {
        super(context);
        init();
    }

    public UpcomingSceneRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UpcomingSceneRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.upcoming_scene_row, this, true);

        nameView = (TextView) findViewById(R.id.name);
        scheduleView = (TextView) findViewById(R.id.schedule);
        runningIndicator = (ProgressBar) findViewById(R.id.running);
        skipSwitch = (SwitchCompat)findViewById(R.id.skip);
    }

    @Override
    public void setScene(Scene scene) {
        super.setScene(scene);

        nameView.setText(scene.getDisplayName());
        scheduleView.setText(FormatUtils.formatSceneTime(scene));
        // The schedule line is removed when formatting yields empty text.
        scheduleView.setVisibility(TextUtils.isEmpty(scheduleView.getText()) ? View.GONE : View.VISIBLE);
        runningIndicator.setVisibility(scene.isRunning() ? View.VISIBLE : View.GONE);
        // Detaching the listener while setting the checked state keeps binding, including
        // re-binding a recycled row, from sending a command.
        skipSwitch.setOnCheckedChangeListener(null);
        // Checked means the scene will run, so the switch shows the inverse of the skip flag.
        skipSwitch.setChecked(!scene.isSkip());
        skipSwitch.setOnCheckedChangeListener(skipListener);
    }

    private final CompoundButton.OnCheckedChangeListener skipListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            PropertyList properties = new PropertyList();
            // The value sent is the inverse of the switch; e.g. turning the switch off sends skip
            // = true.
            properties.putProperty(new Property(Scene.skip.getKey(), !isChecked));

            // No response callback is passed, so the command's result is not handled here.
            Application.getInstance().getClient().dispatchCommand(new SetScenePropertiesCommand(getScene().getSceneId(), properties), null);
        }
    };
}
