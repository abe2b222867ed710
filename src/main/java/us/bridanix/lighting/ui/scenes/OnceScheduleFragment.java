/*
 * Shows a one-time schedule as two tappable key-value rows, date and then time, for the scene that
 * getItem returns. Each row's value is formatted from that scene by SceneScheduleFormatter each
 * time it is read. A tap swaps ScheduleDateFragment or TimeTypeFragment into R.id.content, where
 * the same scene is edited. Only the date row and its formatter differ from the weekly editor.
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

public class OnceScheduleFragment extends EditFragmentBase<Scene> {
    @Override
    protected boolean hasDividers() {
        return true;
    }

    @Override
    protected List<RowItem> getItems() {
        // A new list is built on each call, and the order of the adds is the order on screen: the
        // date row comes before the time row.
        List<RowItem> items = new ArrayList<>();

        items.add(new KeyValueItem(new KeyValueItem.KeyValueConfig() {
            @Override
            public boolean isDividerVisible() {
                // Dividers are turned on for the fragment through hasDividers, but this row and
                // the time row both report their own divider as hidden.
                return false;
            }

            @Override
            public Object getLabel() {
                return R.string.scene_schedule_date;
            }

            @Override
            public void runRowAction(Context c, RowLayout layout) {
                super.runRowAction(c, layout);
                // Opens the date screen on a tap (RowItemConfig.onRowClick calls runRowAction).
                FragmentUtils.replaceFragment(getActivity().getSupportFragmentManager(), new ScheduleDateFragment(), R.id.content, true);
            }

            @Override
            public Object getValue() {
                // The date is formatted from the scene on each call, so a date picked in
                // ScheduleDateFragment shows here without extra wiring.
                return SceneScheduleFormatter.formatDate(getItem());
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
                // The time editor is the same TimeTypeFragment the weekly schedule opens, so its
                // trigger-type handling applies to one-time scenes too.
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
