/*
 * Edits one scene controller. The form has a name field, a night mode switch, one row per bank
 * showing what the bank fires, and in Edit mode a remove button. Each bank row opens
 * SceneBankEditFragment for that bank. Every row callback writes straight into getItem(). save
 * checks the name, then sends the controller's id and property list in a
 * SaveSceneControllerCommand. Replies to both save and remove go to EditCallback.
 */
package us.bridanix.lighting.ui.settings.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.command.RemoveSceneControllerCommand;
import us.bridanix.lighting.client.command.SaveSceneControllerCommand;
import us.bridanix.lighting.client.model.Scene;
import us.bridanix.lighting.client.model.SceneController;
import us.bridanix.lighting.client.model.SceneControllerBank;
import us.bridanix.lighting.ui.edit.EditActivity;
import us.bridanix.lighting.ui.edit.EditListFragment;
import us.bridanix.lighting.ui.widgets.rows.ButtonItem;
import us.bridanix.lighting.ui.widgets.rows.EditItem;
import us.bridanix.lighting.ui.widgets.rows.HeaderItem;
import us.bridanix.lighting.ui.widgets.rows.KeyValueItem;
import us.bridanix.lighting.ui.widgets.rows.RowItem;
import us.bridanix.lighting.ui.widgets.rows.RowLayout;
import us.bridanix.lighting.ui.widgets.rows.SwitchRow;
import us.bridanix.lighting.utils.FragmentUtils;

public class SceneControllerEditFragment extends EditListFragment<SceneController> {
    @Override
    protected Object getDefaultTitle() {
        // In Edit mode the title is the controller's name when the title is read. In Add mode it
        // is a fixed string.
        return getMode() == EditActivity.Mode.Edit ? getItem().getName() : R.string.settings_row_title_scene_controller;
    }

    @Override
    protected List<RowItem> getItems() {
        List<RowItem> rowItems = new ArrayList<>();

        rowItems.add(new EditItem(new EditItem.EditConfig() {
            @Override
            public Object getValue() {
                return getItem().getName();
            }

            @Override
            public Object getHint() {
                return R.string.scene_controller_edit_name_hint;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The name is updated on every keystroke, so save always checks the latest text.
                getItem().setName(s.toString());
            }
        }));

        rowItems.add(new SwitchRow(new SwitchRow.SwitchRowModel() {
            @Override
            public Object getLabel() {
                return R.string.scene_controller_night_mode;
            }

            @Override
            public boolean isChecked() {
                return getItem().isNightMode();
            }

            @Override
            public boolean isDividerVisible() {
                return false;
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getItem().setNightMode(isChecked);
            }
        }));

        List<SceneControllerBank> banks = getItem().getBanks();
        // The banks header is added only when there is at least one bank.
        if (banks != null && !banks.isEmpty()) {
            rowItems.add(new HeaderItem(new HeaderItem.HeaderConfig() {
                @Override
                public Object getLabel() {
                    return R.string.scene_controller_edit_banks_header;
                }
            }));
        }

        for (final SceneControllerBank bank : banks) {
            // This is the bank's position in the list. It is used for the one-based label and is
            // passed to SceneBankEditFragment, which looks the bank up again by this index.
            final int index = banks.indexOf(bank);
            // True only for the final bank, so the divider is hidden under the last bank row.
            final boolean last = index >= (banks.size() - 1);
            rowItems.add(new KeyValueItem(new KeyValueItem.KeyValueConfig() {

                @Override
                public Object getLabel() {
                    // One-based label: index 2 is shown as bank 3.
                    return String.format(SceneControllerEditFragment.this.getString(R.string.scene_controller_edit_bank_format), index + 1);
                }

                // Scene id 100 stands for master off
                @Override
                public Object getValue() {
                    int sceneId = bank.getSceneId();
                    Scene scene = Application.getInstance().getClient().getScene(sceneId);
                    // Resolution order: a scene the client knows gives its name. Otherwise id 100
                    // gives the master off string resource id, returned as an Integer like the
                    // other labels. Any other id, including -1 or an id with no matching scene,
                    // shows the empty text.
                    return scene != null ? scene.getName() :
                            sceneId == 100 ? Integer.valueOf(R.string.scene_controller_bank_master_off) :
                                    SceneControllerEditFragment.this.getString(R.string.scene_controller_bank_empty);
                }

                @Override
                public void onRowClick(Context context, RowLayout rl) {
                    super.onRowClick(context, rl);
                    SceneBankEditFragment fragment = new SceneBankEditFragment();
                    fragment.setBankIndex(index);
                    FragmentUtils.replaceFragment(getFragmentManager(), fragment, R.id.content, true);
                    // The keyboard opened by the name field is hidden after the bank editor
                    // replaces this screen.
                    hideKeyboard();
                }

                @Override
                public boolean isDividerVisible() {
                    return !last;
                }
            }));
        }

        if (getMode() == EditActivity.Mode.Edit) {
            rowItems.add(new ButtonItem(new ButtonItem.ButtonConfig() {
                @Override
                public Object getLabel() {
                    return R.string.scene_controller_edit_remove;
                }

                @Override
                public void onClick(View v) {
                    // Removal sends only the controller id, and EditCallback handles the result.
                    Application.getInstance().getClient().dispatchCommand(new RemoveSceneControllerCommand(getItem().getControllerId()), new EditCallback(SceneControllerEditFragment.this, "SceneControllerEditFragment"));
                }
            }));
        }

        return rowItems;
    }

    @Override
    protected void save() {
        SceneController controller = getItem();
        // A null or empty name stops the save: only the dialog is shown and no command is sent.
        if (TextUtils.isEmpty(controller.getName())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.scene_controller_save_error_name_empty);
            // The neutral button has no listener, so tapping it just closes the dialog.
            builder.setNeutralButton(R.string.ok, null);
            builder.show();
        } else {
            // The base save runs first. Then the controller id and its save data are sent, and the
            // response is handled by EditCallback.
            super.save();

            Application.getInstance().getClient().dispatchCommand(
                    new SaveSceneControllerCommand(controller.getControllerId(), controller.getPropertyList()),
                    new EditCallback(this, "SceneControllerEditFragment"));
        }
    }
}
