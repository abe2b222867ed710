/*
 * Offers a two-row exclusive choice for one bank of a scene controller. The first row stands for a
 * non-toggleable bank and the second for a toggleable one. Both rows read and write the same
 * bank's toggleable flag, and each change redraws the list so that only one row shows checked. The
 * bank is picked by getBankIndex from the controller that getItem returns.
 */
package us.bridanix.lighting.ui.settings.controllers;

import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

import us.bridanix.lighting.R;
import us.bridanix.lighting.client.model.SceneControllerBank;
import us.bridanix.lighting.ui.widgets.rows.CheckboxItem;
import us.bridanix.lighting.ui.widgets.rows.RowItem;

public class SceneBankBehaviorFragment extends SceneBankFragment {
    @Override
    protected Object getDefaultTitle() {
        return R.string.scene_controller_bank_button_behavior;
    }

    @Override
    protected List<RowItem> getItems() {
        List<RowItem> items = new ArrayList<>();
        int bankIndex = getBankIndex();
        // The index must be within the controller's bank list, or get throws.
        final SceneControllerBank bank = getItem().getBanks().get(bankIndex);
        items.add(new CheckboxItem(new CheckboxItem.CheckboxConfig() {
            @Override
            public boolean isChecked() {
                // Checked exactly when the bank is not toggleable, the inverse of the second row.
                return !bank.isToggleable();
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes false whatever isChecked says, so tapping the already checked row leaves
                // it checked.
                bank.setToggleable(false);
                getAdapter().notifyDataSetChanged();
            }

            @Override
            public Object getLabel() {
                return R.string.scene_controller_bank_toggle_scene_on;
            }
        }));
        items.add(new CheckboxItem(new CheckboxItem.CheckboxConfig() {
            @Override
            public boolean isChecked() {
                return bank.isToggleable();
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes true regardless of the isChecked argument, mirroring the first row.
                bank.setToggleable(true);
                getAdapter().notifyDataSetChanged();
            }

            @Override
            public Object getLabel() {
                return R.string.scene_controller_bank_toggle_scene_on_off;
            }

            // Only this row overrides isSelectable. The first row keeps CheckboxItem's default.
            @Override
            public boolean isSelectable() {
                return false;
            }
        }));

        return items;
    }
}
