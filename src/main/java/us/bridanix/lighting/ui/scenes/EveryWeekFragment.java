/*
 * Shows a scene's weekly schedule as two tappable key-value rows, days and then time. Each row
 * reads its value from the scene that getItem returns. Tapping a row swaps a deeper editor into
 * the R.id.content container through FragmentUtils. Changes made there are seen here because both
 * row values are rebuilt from the scene through SceneScheduleFormatter each time they are read.
 */
package us.bridanix.lighting.ui.scenes;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import us.bridanix.lighting.R;
import us.bridanix.lighting.client.model.Scene;
import us.bridanix.lighting.ui.edit.EditFragmentBase;
import us.bridanix.lighting.ui.widgets.rows.KeyValueItem;
import us.bridanix.lighting.ui.widgets.rows.RowItem;
import us.bridanix.lighting.ui.widgets.rows.RowLayout;
import us.bridanix.lighting.utils.FragmentUtils;
import us.bridanix.lighting.utils.SceneScheduleFormatter;

public class EveryWeekFragment extends EditFragmentBase<Scene> {
    @Override
    protected boolean hasDividers() {
        return true;
    }

    @Override
    protected List<RowItem> getItems() {
        // A new list is built on each call, and the order of the adds is the order on screen: days
        // first, then time.
        List<RowItem> items = new ArrayList<>();

        items.add(new KeyValueItem(new KeyValueItem.KeyValueConfig() {
            @Override
            public boolean isDividerVisible() {
                // The fragment turns dividers on through hasDividers, while this row reports its
                // own divider as hidden; the same holds for the time row.
                return false;
            }

            @Override
            public Object getLabel() {
                return R.string.scene_schedule_days;
            }

            @Override
            public void runRowAction(Context c, RowLayout layout) {
                super.runRowAction(c, layout);
                // runRowAction is the tap action (RowItemConfig.onRowClick calls it).
                FragmentUtils.replaceFragment(getActivity().getSupportFragmentManager(), new RepeatDaysFragment(), R.id.content, true);
            }

            @Override
            public Object getValue() {
                // Nothing is cached here, so each call formats the day mask the scene holds at
                // that moment, including bits set in RepeatDaysFragment.
                return SceneScheduleFormatter.formatWeekDays(getItem());
            }
        }));

        items.add(new KeyValueItem(new KeyValueItem.KeyValueConfig() {
            @Override
            public boolean isDividerVisible() {
                return false;
            }

            @Override
            public Object getLabel() {
                return R.string.scene_schedule_time;
            }

            @Override
            public void runRowAction(Context c, RowLayout layout) {
                super.runRowAction(c, layout);
                // The time row opens TimeTypeFragment, the same editor OnceScheduleFragment uses,
                // so both frequencies share one way of choosing a specific or relative time.
                FragmentUtils.replaceFragment(getActivity().getSupportFragmentManager(), new TimeTypeFragment(), R.id.content, true);
            }

            @Override
            public Object getValue() {
                return SceneScheduleFormatter.getTimeLabel(getItem());
            }
        }));

        return items;
    }
}
