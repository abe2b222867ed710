/*
 * Renders one dashboard favorite, either a scene or a device, by inflating a row layout into
 * itself and re-binding its name, icon, running spinner and level slider each time setObject is
 * called. Scenes show only the spinner, driven by whether they are running. Dimmable devices show
 * a slider whose 0-based position is displayed, and sent, as a level one higher. Releasing the
 * slider sends the last level to the client for whichever object is bound at that moment.
 */
package us.bridanix.lighting.ui.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import model.IdentifiableObject;
import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.model.Device;
import us.bridanix.lighting.client.model.Scene;
import us.bridanix.lighting.ui.widgets.TintableSeekBar;

public class FavoritesRow extends DashboardIdentifiableObjectRow {

    private TextView nameView;
    private TintableSeekBar levelSlider;
    private ProgressBar runningBar;
    private ImageView iconView;
    private TextView levelText;

    public FavoritesRow(Context context) {
        super(context);
        initViews();
    }

    public FavoritesRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FavoritesRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Returns GONE rather than INVISIBLE, so a hidden slider, level text or spinner takes no space
     * in the row.
     */
    private int toVisibility(boolean visible){

        if(visible){
            return VISIBLE;
        }
        return GONE;
    }

    private void initViews(){
        LayoutInflater inflater = LayoutInflater.from(this.getContext());

        // Attaching to this row makes the layout's children descendants of it, so the findViewById
        // calls below find them.
        inflater.inflate(R.layout.favorite_row, this,true);

        nameView = (TextView) findViewById(R.id.name);
        runningBar = (ProgressBar) findViewById(R.id.running);
        levelSlider = (TintableSeekBar) findViewById(R.id.level_slider);
        iconView = (ImageView) findViewById(R.id.icon);
        levelText = (TextView) findViewById(R.id.level);

        levelSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the last 1-based level seen during the drag; onStopTrackingTouch sends this
            // value rather than reading the bar again.
            int progress = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                progress = i + 1; //account for fact that range starts with 1
                levelText.setText(Integer.toString(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // getObject() is read at release time, so the level goes to whichever device is
                // bound then; the slider is shown only for dimmable devices.
                Application.getInstance().getClient().setDeviceLevel(getObject().getId(), ((Device) getObject()).getDeviceNumber(), progress);
            }
        });
    }

    @Override
    public void setObject(IdentifiableObject object) {
        // Stored first so that getObject() in the slider listener already returns the new object.
        super.setObject(object);
        nameView.setText(object.getName());
        if(object instanceof Scene) {
            levelSlider.setVisibility(toVisibility(false));
            levelText.setVisibility(toVisibility(false));
            runningBar.setVisibility(toVisibility(((Scene) object).isRunning()));
            iconView.setImageResource(R.drawable.tab_scenes);
            // Scene icons are always drawn selected, while device icons follow isOn().
            iconView.setSelected(true);
        }
        if(object instanceof Device) {
            Device device = ((Device) object);
            levelSlider.setVisibility(toVisibility(device.isDimmable()));
            levelText.setVisibility(toVisibility(device.isDimmable()));
            runningBar.setVisibility(toVisibility(false));
            iconView.setSelected(device.isOn());
            // Level range 1 to 100 for devices other than fans. The range is set before the
            // progress, so a reused fan row does not clamp the level to the fan maximum.
            levelSlider.setMax(99);
            // A level of 50 becomes position 49, and the listener's +1 maps it back to 50.
            levelSlider.setProgress(device.getLevel() - 1); //account for fact that level range starts with 1
            levelText.setText(Integer.toString(device.getLevel()));


            if (device.getType() == Device.DeviceType.Shade) {
                iconView.setImageResource(R.drawable.icon_shade);
            } else if (device.getType() == Device.DeviceType.ShadeGroup) {
                iconView.setImageResource(R.drawable.icon_shade_group);
            } else if (device.getType() == Device.DeviceType.Fan) {
                iconView.setImageResource(R.drawable.icon_fan);
                // Fans get positions 0 to 6, which the listener reports as levels 1 to 7.
                levelSlider.setMax(6);
            } else {
                iconView.setImageResource(R.drawable.icon_bulb);
            }
        }

    }
}
