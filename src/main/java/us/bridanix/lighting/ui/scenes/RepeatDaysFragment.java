/*
 * Lists one checkbox per label in the scene_schedule_days string array. The checkbox at index i
 * stands for bit 1 << i of the scene's day mask. Each checkbox reads its state from the mask and
 * toggles that bit on a change. Afterwards it writes the mask back to the scene and refreshes the
 * adapter so the rows are redrawn from the updated mask.
 */
package us.bridanix.lighting.ui.scenes;

import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

import us.bridanix.lighting.R;
import us.bridanix.lighting.client.model.Scene;
import us.bridanix.lighting.ui.edit.EditFragmentBase;
import us.bridanix.lighting.ui.widgets.rows.CheckboxItem;
import us.bridanix.lighting.ui.widgets.rows.RowItem;

public class RepeatDaysFragment extends EditFragmentBase<Scene> {
    @Override
    protected boolean hasDividers() {
        return true;
    }

    @Override
    protected List<RowItem> getItems() {
        final List<RowItem> items = new ArrayList<>();
        final String[] labels = getActivity().getResources().getStringArray(R.array.scene_schedule_days);

        // The number of labels sets the number of bits in use; seven labels give masks 1 through
        // 64.
        for (int tmpDay = 0; tmpDay < labels.length; ++tmpDay) {
            // Each day of the week is one bit of the scene's day mask.
            final int day = 1 << tmpDay;
            // i and day are final copies of the loop variable, so each anonymous config keeps its
            // own index and bit.
            final int i = tmpDay;
            CheckboxItem.CheckboxConfig cfg = new CheckboxItem.CheckboxConfig() {
                @Override
                public boolean isDividerVisible() {
                    return false;
                }

                @Override
                public Object getLabel() {
                    return labels[i];
                }

                @Override
                public boolean isChecked() {
                    // With day 4 (index 2) and bits 0b0101, 0b0101 & 0b0100 equals 0b0100, so the
                    // box is checked.
                    return (getItem().getDayBits().getBits() & day) == day;
                }

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Scene.DayBits days = getItem().getDayBits();
                    // The bit is flipped from the mask's current state rather than set from
                    // isChecked, so the mask alone decides what is stored. The next line writes
                    // the changed mask back to the scene.
                    days.setBit(day, !days.hasBits(day));
                    getItem().setDayBits(days);
                    getAdapter().notifyDataSetChanged();
                }
            };
            items.add(new CheckboxItem(cfg));
        }

        return items;
    }

    @Override
    protected Object getDefaultTitle() {
        return R.string.scene_schedule_days;
    }
}
