/*
 * Edits one zone's display name in an EditListFragment row list, and in Edit mode adds a second
 * row whose button sends a DeleteZoneCommand for the zone. Each keystroke writes the name
 * straight into the model. On save, an empty name shows an alert and nothing is sent. Otherwise
 * the name, plus a known device type taken from the hosting intent, goes to the client as one
 * SetZonePropertiesCommand, with EditCallback handling the reply.
 */
package us.bridanix.lighting.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.command.SetZonePropertiesCommand;
import us.bridanix.lighting.client.command.DeleteZoneCommand;
import us.bridanix.lighting.client.model.Property;
import us.bridanix.lighting.client.model.PropertyList;
import us.bridanix.lighting.client.model.Zone;
import us.bridanix.lighting.ui.edit.EditActivity;
import us.bridanix.lighting.ui.edit.EditListFragment;
import us.bridanix.lighting.ui.widgets.rows.ButtonItem;
import us.bridanix.lighting.ui.widgets.rows.EditItem;
import us.bridanix.lighting.ui.widgets.rows.RowItem;

public class DeviceEditFragment extends EditListFragment<Zone> {

    @Override
    protected Object getDefaultTitle() {
        // Edit mode titles the screen with the zone's current name; add mode uses a fixed string
        // resource.
        if (getMode() == EditActivity.Mode.Edit) {
            return getItem().getDisplayName();
        } else {
            return R.string.title_add_a_light;
        }
    }

    @Override
    protected List<RowItem> getItems() {
        List<RowItem> rows = new ArrayList<>();
        rows.add(new EditItem(new EditItem.EditConfig() {
            @Override
            public Object getHint() {
                return R.string.device_edit_name_hint;
            }

            @Override
            public Object getValue() {
                return getItem().getDisplayName();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The model is updated on every change, so save reads the latest typed name from
                // the model.
                getItem().setName(s.toString());
            }

            @Override
            public boolean isFocusRequested() {
                // The name field takes focus only when adding, not when editing an existing zone.
                return getMode() != EditActivity.Mode.Edit;
            }
        }));

        if (getMode() == EditActivity.Mode.Edit) {
            rows.add(new ButtonItem(new ButtonItem.ButtonConfig() {
                @Override
                public Object getLabel() {
                    return R.string.device_edit_remove_light;
                }

                @Override
                public void onClick(View v) {
                    // The button sends a DeleteZoneCommand for this zone id, and EditCallback
                    // handles the reply.
                    Application.getInstance().getClient().dispatchCommand(new DeleteZoneCommand(getItem().getZoneId()), (new EditListFragment.EditCallback(DeviceEditFragment.this, "DeviceEditFragment")));
                }
            }));
        }

        return rows;
    }

    @Override
    protected void save() {
        // save the zone name and send along device type if available
        Zone zone = getItem();
        final String name = zone.getDisplayName();

        // An empty or null name stops the save entirely, including super.save().
        if (TextUtils.isEmpty(name)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.device_edit_empty_name);
            builder.setNeutralButton(R.string.ok, null);
            builder.show();
        } else {
            super.save();
            PropertyList properties = new PropertyList();
            properties.putProperty(new Property(Zone.nameKey, name));
            Intent intent = getActivity().getIntent();

            // The device type is read only when the extra is present; a missing or Unknown type
            // leaves it out of the command.
            if ((intent != null) && intent.hasExtra("param.deviceType")) {
                Zone.DeviceType type = Zone.DeviceType.fromOrdinal(intent.getIntExtra("param.deviceType", Zone.DeviceType.Unknown.ordinal()));
                if (type != Zone.DeviceType.Unknown) {
                    properties.putProperty(new Property(Zone.DEVICE_TYPE_KEY, type.name()));
                }
            }
            // The name and optional type travel together in one SetZonePropertiesCommand for the zone.
            Application.getInstance().getClient().dispatchCommand(new SetZonePropertiesCommand(zone.getZoneId(), properties), new EditListFragment.EditCallback(this, "DeviceEditFragment"));
        }
    }
}
