/*
 * Edits the fade rate of the scene held by SceneEditActivity. When the rate is 0 it shows only a
 * fade switch; when the rate is positive it adds a header and a rate picker. The switch sets the
 * rate after 500 ms, either to the first delay key or to 0, and then rebuilds the rows, which
 * flips between the two layouts. The picker's index maps into SceneScheduleFormatter's delay keys.
 * scene is taken from the host activity in onViewCreated and must be set before getItems runs.
 */
package us.bridanix.lighting.ui.scenes;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

import us.bridanix.lighting.R;
import us.bridanix.lighting.client.model.Scene;
import us.bridanix.lighting.ui.ListFragment;
import us.bridanix.lighting.ui.widgets.rows.HeaderItem;
import us.bridanix.lighting.ui.widgets.rows.PickerItem;
import us.bridanix.lighting.ui.widgets.rows.RowItem;
import us.bridanix.lighting.ui.widgets.rows.SwitchRow;
import us.bridanix.lighting.utils.FontUtils;
import us.bridanix.lighting.utils.SceneScheduleFormatter;

public class SceneFadeFragment extends ListFragment
{
    /**
     * Bound to the Looper of the thread that creates the fragment; it is used only for the delayed
     * fade change.
     */
    private final Handler handler = new Handler();
    private Scene scene;

    private void scheduleFadeUpdate(boolean fade)
    {
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Turning the switch on always selects getDelayKeys()[0], not an earlier rate.
                // Turning it off stores 0, which getItems reads as no fade.
                int fadeDelay = fade ? SceneScheduleFormatter.getDelayKeys()[0] : 0;
                scene.setSceneFadeRate(fadeDelay);
                // Rebuilding the rows makes getItems switch between the switch-only layout and the
                // full layout.
                getAdapter().notifyDataSetChanged();
            }
        }, 500);
    }

    private ArrayList<RowItem> buildFadeRows()
    {
        ArrayList<RowItem> rows = new ArrayList<>();

        rows.add(new SwitchRow(new  SwitchRow.SwitchRowModel()
        {

            @Override
            public boolean isDividerVisible()
            {
                return false;
            }

            @Override
            public boolean isChecked()
            {
                // Any positive rate counts as fade on.
                return scene.getFadeRate() > 0;
            }

            @Override
            public Object getLabel()
            {
                return R.string.scene_fade_scene;
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                scheduleFadeUpdate(isChecked);
            }
        }));

        return rows;
    }

    private ArrayList<RowItem> buildRateRows()
    {
        ArrayList<RowItem> rows = new ArrayList<>();

        rows.add(new HeaderItem(
            new HeaderItem.HeaderConfig()
            {
                @Override
                public Object getLabel()
                {
                    return R.string.scene_fade_rate_header;
                }
            })
        );

        rows.add(new PickerItem(new PickerItem.PickerConfig()
        {

            @Override
            public String[] getDisplayedValues()
            {
                return SceneScheduleFormatter.getDelayLabels();
            }

            @Override
            public boolean isDividerVisible()
            {
                return false;
            }

            @Override
            public int getValue()
            {
                // A rate that is not among the delay keys gives -1 and is shown as the first
                // entry; the scene keeps that rate until the picker is moved.
                int index = SceneScheduleFormatter.indexOfDelay(scene.getFadeRate());
                if (index == -1)
                {
                    index = 0;
                }
                return index;
            }

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                // newVal indexes the keys array with the same index used for getDelayLabels, so
                // the two arrays must match in length and order.
                scene.setSceneFadeRate(SceneScheduleFormatter.getDelayKeys()[newVal]);
            }
        }));

        return rows;
    }

    private ArrayList<RowItem> buildRows()
    {
        ArrayList<RowItem> rows = new ArrayList<>();
        rows.addAll(buildFadeRows());
        rows.addAll(buildRateRows());
        return rows;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        FontUtils.applyFont(view);

        // Works only inside SceneEditActivity. getItem() hands back the activity's own scene
        // object, so changes made here apply to the item being edited.
        SceneEditActivity editActivity = (SceneEditActivity)getActivity();
        scene = editActivity.getItem();
    }

    @Override
    protected Object getDefaultTitle()
    {
        return R.string.scene_fade_rate;
    }

    @Override
    protected List<RowItem> getItems()
    {
        // Rate 0 gives just the switch row; any positive rate also adds the header and the picker.
        return scene.getFadeRate() > 0 ? buildRows() : buildFadeRows();
    }

}
