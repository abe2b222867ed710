/*
 * A label row for a scene. bind sets the label to the display name, shows the schedule description
 * only when it is non-empty, and shows a progress bar while the scene is running. setEditing shows
 * or hides the chevron.
 */
package us.bridanix.lighting.ui.scenes;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import us.bridanix.lighting.R;
import us.bridanix.lighting.client.model.Scene;
import us.bridanix.lighting.ui.widgets.rows.RowLabel;
import us.bridanix.lighting.utils.SceneScheduleFormatter;

public class SceneRow extends RowLabel
{

    private TextView schedule;
    private ProgressBar running;
    private Scene scene;

    public SceneRow(Context context)
    {
        super(context);
    }

    public SceneRow(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.scene_row;
    }

    /**
     * setupViews must have run so that schedule and running are set. The scene is kept so that
     * getScene can return it.
     */
    public void bind(Scene scene)
    {
        super.setLabel(scene.getDisplayName());

        this.scene = scene;
        schedule.setText(SceneScheduleFormatter.getScheduleDescription(scene));
        // GONE, rather than INVISIBLE, lets an empty schedule line take up no space.
        schedule.setVisibility(TextUtils.isEmpty(schedule.getText()) ? View.GONE : View.VISIBLE);

        running.setVisibility(scene.isRunning() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setupViews()
    {
        super.setupViews();
        schedule = (TextView)findViewById(R.id.schedule);
        running = (ProgressBar)findViewById(R.id.running);
    }

    public Scene getScene()
    {
        return scene;
    }

    public void setEditing(boolean editing)
    {
        setChevronVisible(editing);
    }
}
