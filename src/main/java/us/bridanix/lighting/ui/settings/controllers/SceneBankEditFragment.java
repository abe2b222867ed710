/*
 * Builds the editor for one bank of a scene controller. It shows a behavior row that opens
 * SceneBankBehaviorFragment, then a checkbox group that picks what the bank fires: empty, one of
 * the client's scenes, or master off. Every row reads and writes the same SceneControllerBank
 * object, taken from the edited controller at the bank index, so choices change that item in place
 * and no save is sent from here. The index comes from the arguments kept by SceneBankFragment, so
 * setBankIndex has to be called before this fragment is shown.
 */
package us.bridanix.lighting.ui.settings.controllers;

import android.content.Context;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.model.Scene;
import us.bridanix.lighting.client.model.SceneController;
import us.bridanix.lighting.client.model.SceneControllerBank;
import us.bridanix.lighting.ui.widgets.rows.CheckboxItem;
import us.bridanix.lighting.ui.widgets.rows.HeaderItem;
import us.bridanix.lighting.ui.widgets.rows.LabelItem;
import us.bridanix.lighting.ui.widgets.rows.RowItem;
import us.bridanix.lighting.ui.widgets.rows.RowLayout;
import us.bridanix.lighting.utils.FragmentUtils;

public class SceneBankEditFragment extends SceneBankFragment {
    @Override
    protected Object getDefaultTitle() {
        // The stored index is zero-based and the title is one-based, so bank index 0 gives a title
        // ending in 1.
        return String.format(getString(R.string.scene_controller_edit_bank_format), getBankIndex() + 1);
    }

    @Override
    protected List<RowItem> getItems() {
        List<RowItem> rowItems = new ArrayList<>();
        int bankIndex = getBankIndex();
        SceneController controller = getItem();
        // get throws if the index is past the end of the list; this includes the default of 0 when
        // the controller has no banks. The bank is final so every anonymous row below shares this
        // one object.
        final SceneControllerBank bank = controller.getBanks().get(bankIndex);

        rowItems.add(new HeaderItem(new HeaderItem.HeaderConfig() {
            @Override
            public Object getLabel() {
                return R.string.scene_controller_bank_button_behavior;
            }
        }));

        rowItems.add(new LabelItem(new LabelItem.LabelConfig() {
            // Scene id 100 stands for master off
            @Override
            public boolean isRowEnabled() {
                return bank.getSceneId() != 100;
            }

            @Override
            public Object getLabel() {
                // The label shows which behavior is set now: toggling on and off when the bank is
                // toggleable, otherwise turning on only.
                return bank.isToggleable() ? R.string.scene_controller_bank_toggle_scene_on_off : R.string.scene_controller_bank_toggle_scene_on;
            }

            @Override
            public boolean isSelectable() {
                // Selectable follows enabled, so the row cannot be tapped while master off is
                // chosen.
                return isRowEnabled();
            }

            @Override
            public boolean isDividerVisible() {
                return false;
            }

            @Override
            public void onRowClick(Context context, RowLayout rl) {
                super.onRowClick(context, rl);
                SceneBankBehaviorFragment fragment = new SceneBankBehaviorFragment();
                // The same bank index is passed on, so the behavior screen edits this bank.
                fragment.setBankIndex(getBankIndex());
                FragmentUtils.replaceFragment(getFragmentManager(), fragment, R.id.content, true);
            }
        }));

        rowItems.add(new HeaderItem(new HeaderItem.HeaderConfig() {
            @Override
            public Object getLabel() {
                return R.string.scene_controller_bank_scenes;
            }
        }));

        rowItems.add(new CheckboxItem(new CheckboxItem.CheckboxConfig() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any negative id means empty. -1 is written here, and isChecked tests for a
                // value below 0.
                bank.setSceneId(-1);
                // These checkboxes act as one radio group. Each handler stores its own id and
                // ignores isChecked, and the refresh makes every row re-read isChecked.
                getAdapter().notifyDataSetChanged();
            }

            @Override
            public Object getLabel() {
                return R.string.scene_controller_bank_empty;
            }

            @Override
            public boolean isChecked() {
                return bank.getSceneId() < 0;
            }
        }));

        // One checkbox is added per scene, in the client's sorted order. With no scenes, only the
        // empty and master off rows remain.
        for (final Scene scene : Application.getInstance().getClient().getSortedScenes()) {
            rowItems.add(new CheckboxItem(new CheckboxItem.CheckboxConfig() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The scene's own id is stored, and isChecked below compares against it. If
                    // the bank holds an id of 0 or more that matches no listed scene and is not
                    // 100, no row in the group shows as checked.
                    bank.setSceneId(scene.getSceneId());
                    getAdapter().notifyDataSetChanged();
                }

                @Override
                public boolean isChecked() {
                    return bank.getSceneId() == scene.getSceneId();
                }

                @Override
                public Object getLabel() {
                    return scene.getName();
                }
            }));
        }

        rowItems.add(new CheckboxItem(new CheckboxItem.CheckboxConfig() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Master off is stored as scene id 100, the same value the behavior row and
                // isChecked test.
                bank.setSceneId(100);
                getAdapter().notifyDataSetChanged();
            }

            @Override
            public boolean isChecked() {
                return bank.getSceneId() == 100;
            }

            @Override
            public boolean isRowEnabled() {
                // Master off can be picked only when the bank is not toggleable. Together with the
                // behavior row, which is disabled while master off is chosen, the screen keeps
                // these two settings from being combined.
                return !bank.isToggleable();
            }

            @Override
            public boolean isDividerVisible() {
                return false;
            }

            @Override
            public Object getLabel() {
                return R.string.scene_controller_bank_master_off;
            }

            @Override
            public boolean isSelectable() {
                // Selectable follows enabled here too, so a disabled master off row ignores taps.
                return isRowEnabled();
            }
        }));

        return rowItems;
    }
}
