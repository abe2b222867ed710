/*
 * Lets the user build or change a scene from private per-zone copies and then submit it to the
 * client. onViewCreated fills the zone list and id map once, marking each copy as included or not
 * and loading its "St" power and "Lvl" level from the scene's matching entry. getItems builds the
 * editing rows, whose checkboxes read and write the "included" flag and refresh the adapter. The
 * zone control methods change power and level on those same copies without sending anything. save
 * keeps only the included zones, may stamp the fade rate on them, and lets Scene.save validate
 * before a create or update command is dispatched.
 */
package us.bridanix.lighting.ui.scenes;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Command;
import us.bridanix.lighting.client.command.CreateSceneCommand;
import us.bridanix.lighting.client.command.SetScenePropertiesCommand;
import us.bridanix.lighting.client.model.Property;
import us.bridanix.lighting.client.model.PropertyList;
import us.bridanix.lighting.client.model.Scene;
import us.bridanix.lighting.client.model.SystemPropertyKeys;
import us.bridanix.lighting.client.model.Zone;
import us.bridanix.lighting.ui.BaseDetailFragment;
import us.bridanix.lighting.ui.lights.LightDetailsFragment;
import us.bridanix.lighting.ui.edit.EditActivity.Mode;
import us.bridanix.lighting.ui.edit.EditListFragment;
import us.bridanix.lighting.ui.widgets.rows.ButtonItem;
import us.bridanix.lighting.ui.widgets.rows.CheckboxItem;
import us.bridanix.lighting.ui.widgets.rows.CheckboxItem.CheckboxConfig;
import us.bridanix.lighting.ui.widgets.rows.EditItem;
import us.bridanix.lighting.ui.widgets.rows.HeaderItem;
import us.bridanix.lighting.ui.widgets.rows.KeyValueItem;
import us.bridanix.lighting.ui.widgets.rows.RowItem;
import us.bridanix.lighting.ui.widgets.rows.RowLayout;
import us.bridanix.lighting.utils.FragmentUtils;
import us.bridanix.lighting.utils.SceneScheduleFormatter;

/**
 * Edits a scene by working on deep copies of every known zone, each tagged with an "included" flag
 * in its JSON, so changes to power, level and inclusion stay local until save. Also acts as the
 * zone controller for zone control screens, which read and write these copies.
 */
public class SceneEditFragment extends EditListFragment<Scene> implements BaseDetailFragment.ZoneController {
    /**
     * Kept in the client's sorted zone order, so the zone rows appear in that order; holds the
     * same Zone objects as zonesById.
     */
    private final List<Zone> zones = new ArrayList<>();
    /**
     * Lookup by zone id over the same objects as zones; the size assertions in onViewCreated check
     * that no id appeared twice.
     */
    private final Map<Integer, Zone> zonesById = new HashMap<>();

    @Override
    protected void save() {
        // The base save runs first, before the zone list is filtered and handed to Scene.save.
        super.save();

        Property p = Application.getInstance().getClient().getSystemProperties().getProperty(SystemPropertyKeys.supportsSceneFadeRate.getKey());
        // A missing property counts as unsupported, so no ramp rate is added to the zones.
        boolean showFadeRate = p == null ? false : p.asBoolean();

        // Read once and written as the ramp rate on every included zone, so all zones of the scene
        // fade at the same rate.
        int fadeRate = getItem().getFadeRate();

        // Create a list of zones to use to create the scene. Only include "checked" zones.
        List<Zone> zonesToSend = new ArrayList<>();
        for (Zone z: this.zones) {
            // Zones with no "included" key count as excluded.
            if(z.getJson().optBoolean("included", false)) {
                // The ramp rate goes on the object returned by Zone.deepCopy, not on the zone held
                // in this.zones.
                Zone zForScene = Zone.deepCopy(z);
                if (showFadeRate) {
                    try {
                        zForScene.getProperties().put(Zone.RAMP_RATE_KEY.getKey(), fadeRate);
                    } catch (JSONException e) {
                        // The zone is still sent, just without a ramp rate.
                        Log.e("SceneEditActivity", "Failed to set ramp rate to a zone", e);
                    }
                }
                zonesToSend.add(zForScene);
            }
        }

        // Scene.save receives the filtered zone list and reports either Ok with the properties to
        // send or a validation result.
        getItem().save(new Scene.SaveCallback() {
            @Override
            public void onSaved(Scene.SaveResult result, final PropertyList saveProperties) {
                switch(result) {
                    case Ok:
                        // Send the scene request
                        if(getMode() == Mode.Edit) {
                            // Only Edit targets the existing scene id; every other mode, such as
                            // Add or Duplicate, creates a new scene from the same properties.
                            sendSceneRequest(new SetScenePropertiesCommand(getItem().getSceneId(), saveProperties));
                        } else {
                            sendSceneRequest(new CreateSceneCommand(saveProperties));
                        }
                        break;
                    case NameEmpty:
                    case ZonesEmpty:
                    case DaysEmpty:
                    case InvalidTriggerTime:
                    case SunTimesFetchError:
                    case InvalidState:
                        // Every non-Ok result goes to showSaveError, which turns the save button
                        // back on.
                        showSaveError(result);
                        break;
            }
        }}, zonesToSend);
    }

    private void sendSceneRequest(Command c) {
        // Keeps the user from submitting again while the command is in flight.
        setSaveEnabled(false);

        // The response goes to an EditCallback bound to this fragment.
        Application.getInstance().getClient().dispatchCommand(c, new EditCallback(this, "SceneEditActivity"));
    }

    @Override
    public void registerListener() {
        // The scene-local copies change only through this controller, so there is nothing to follow.
    }

    @Override
    public void unregisterListener() {
    }

    @Override
    public boolean isEditable() {
        // The zone control screen edits the scene's copy; renaming the device is not offered there.
        return false;
    }

    private void showSaveError(Scene.SaveResult error) {
        // No longer saving
        setSaveEnabled(true);

        // Zero means no message. InvalidState has no case here, so it re-enables saving without
        // showing a dialog.
        int messageId = 0;
        switch (error) {
            case NameEmpty: messageId = R.string.scene_save_error_name_empty; break;
            case ZonesEmpty: messageId = R.string.scene_save_error_zones_empty; break;
            case DaysEmpty: messageId = R.string.scene_save_error_days_empty; break;
            case InvalidTriggerTime: messageId = R.string.scene_save_error_invalid_trigger_time; break;
            case SunTimesFetchError: messageId = R.string.scene_save_error_suntimes_fetch_error; break;
        }
        if(messageId != 0) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setMessage(messageId);
            dialogBuilder.setNeutralButton(R.string.ok, null);
            dialogBuilder.show();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // See if the lists of zones have been inited yet
        if(zones.isEmpty() == false) {
            // The lists have already been inited
            Assert.assertEquals(zones.size(), zonesById.size());
        } else {
            // Get a list of the zones the scene includes
            JSONArray sceneZones = getItem().getZones();
            // Scene entries keyed by their "ZID" value; if two entries share an id, the later one
            // wins.
            Map<Integer, JSONObject> zonesInThisScene = new HashMap<>();

            for (int i = 0; i < sceneZones.length(); i++) {
                JSONObject sceneEntry = sceneZones.optJSONObject(i);
                zonesInThisScene.put(sceneEntry.optInt("ZID"), sceneEntry);
            }

            // init our zones and zone lookup.
            for (Zone z : Application.getInstance().getClient().getSortedZones()) {
                try {
                    // Every system zone gets a copy, whether or not it is in the scene, so it can
                    // be ticked later.
                    Zone createdZone = Zone.deepCopy(z);
                    JSONObject zoneObject = zonesInThisScene.get(z.getZoneId());
                    if(zoneObject != null) {
                        createdZone.getJson().put("included", true);
                        // Missing values fall back to off and level 1. For example, an entry
                        // {ZID:5, St:true, Lvl:40} makes zone 5's copy included, on and at level
                        // 40.
                        createdZone.setPower(zoneObject.optBoolean("St", false));
                        createdZone.setPowerLevel(zoneObject.optInt("Lvl", 1));
                    } else {
                        createdZone.getJson().put("included", false);
                    }
                    zones.add(createdZone);
                    zonesById.put(createdZone.getZoneId(), createdZone);
                } catch (JSONException e) {
                    // A zone that fails here is left out of both collections, which then makes the
                    // count assertion below fail.
                    Log.e("SceneEditActivity", "Could not deep-copy zone", e);
                }

            }

            Assert.assertEquals(zones.size(), zonesById.size());
            // Every system zone must have a copy; getZone and the "all zones" check depend on
            // this.
            Assert.assertEquals(zones.size(), Application.getInstance().getClient().getSortedZones().size());
        }
    }

    /**
     * Gets a zone.
     */
    @Override
    public Zone getZone(int lightId) {
        // Returns null for an id with no copy.
        return zonesById.get(lightId);
    }

    /**
     * Sets power level on a zone.
     */
    @Override
    public int setZoneLevel(int lightId, int level, boolean throttle) {
        // Only the scene-local copy changes, and no command is sent, which is why -1 is returned.
        Zone z = getZone(lightId);
        if(z != null) {
            z.setPowerLevel(level);
        }

        return -1;
    }

    /**
     * Turns a light on or off
     */
    @Override
    public int setZoneOn(int lightId, boolean powerIsOn) {
        Zone z = getZone(lightId);
        if(z != null) {
            z.setPower(powerIsOn);
        }

        // Always -1, like setZoneLevel.
        return -1;
    }

    /**
     * Pairs a checkbox row config with the zone it controls, so a row can bind to both.
     */
    public abstract static class EditZoneData extends CheckboxConfig {
        public abstract Zone getZone();
    }

    /**
     * RowItem that shows a zone of the scene with its inclusion checkbox.
     */
    private class EditZoneRowItem extends RowItem {
        public EditZoneRowItem(EditZoneData data) {
            super(data);
        }

        public EditZoneData getZoneData() {
            // The cast holds because the constructor only accepts an EditZoneData.
            return (EditZoneData) super.getConfig();
        }

        @Override
        public RowLayout createRow(Context c, View convertView) {
            EditZoneRow row = (EditZoneRow) obtainRow(c, convertView, EditZoneRow.class);
            // The config is passed as well as the values, so the row can report checkbox changes
            // back through it.
            row.bind(getZoneData().getZone(), getZoneData().isChecked(), getZoneData());

            return row;
        }


        @Override
        public RowItemConfig getConfig() {
            // Returns the same object as the base config, typed as EditZoneData.
            return getZoneData();
        }
    }

    /**
     * A custom RowItem specific to the "all zone" config.
     */
    private class EditZoneAllItem extends RowItem {
        public EditZoneAllItem(CheckboxItem.CheckboxConfig zoneAllConfig) {
            super(zoneAllConfig);
        }

        public CheckboxConfig getZoneAllData() {
            return (CheckboxConfig) super.getConfig();
        }

        @Override
        public RowLayout createRow(Context c, View convertView) {
            EditZoneAllRow row = (EditZoneAllRow) obtainRow(c, convertView, EditZoneAllRow.class);
            // Binds the label and the combined check state; the config acts as the row's checkbox
            // handler.
            row.bind(getZoneAllData().getLabel(), getZoneAllData().isChecked(), getZoneAllData());

            return row;
        }

        @Override
        public RowItem.RowItemConfig getConfig() {
            return getZoneAllData();
        }
    }

    /**
     * RowItems for the Edit list include:
     *      - The scene name, repeat and (if supported) fade rate
     *      - A header and an "all zones" checkbox
     *      - Each zone, with an edit icon to show the edit dialog for the zone
     *      - A remove button when editing an existing scene
     */
    @Override
    protected List<RowItem> getItems() {
        List<RowItem> rows = new ArrayList<>();

        Property p = Application.getInstance().getClient().getSystemProperties().getProperty(SystemPropertyKeys.supportsSceneFadeRate.getKey());
        // The same capability check as in save, so the fade row appears only when the fade rate
        // will also be applied on save.
        final boolean showFadeRate = p == null ? false : p.asBoolean();
        rows.add(new EditItem(new EditItem.EditConfig() {
            @Override
            public Object getValue() {
                return getItem().getDisplayName();
            }

            @Override
            public Object getHint() {
                return R.string.scene_edit_name_hint;
            }

            @Override
            public void afterTextChanged(Editable s) {
                getItem().setName(s.toString());
            }

            @Override
            public boolean isFocusRequested() {
                // Focus goes to the name field only for a new scene, and only before the list has
                // laid out any child views, that is, when the screen first appears.
                return getMode() != Mode.Edit && getListView().getChildCount() == 0;
            }
        }));

        rows.add(new KeyValueItem(new KeyValueItem.KeyValueConfig() {
            @Override
            public boolean isDividerVisible() {
                // The divider is shown only when the fade row follows.
                return showFadeRate;
            }

            @Override
            public Object getLabel() {
                return R.string.scene_edit_repeat;
            }

            @Override
            public void runRowAction(Context context, RowLayout row) {
                super.runRowAction(context, row);
                hideKeyboard();
                // Swaps the content area for the schedule type screen, which edits the same scene
                // item.
                FragmentUtils.replaceFragment(getFragmentManager(), new ScheduleTypeFragment(), R.id.content, true);
            }

            @Override
            public Object getValue() {
                return SceneScheduleFormatter.getScheduleDescription(getItem());
            }
        }));

        if(showFadeRate) {
            rows.add(new KeyValueItem(new KeyValueItem.KeyValueConfig() {
                @Override
                public boolean isDividerVisible() {
                    return false;
                }

                @Override
                public Object getLabel() {
                    return R.string.scene_fade_rate;
                }

                @Override
                public void runRowAction(Context context, RowLayout row) {
                    super.runRowAction(context, row);
                    hideKeyboard();
                    FragmentUtils.replaceFragment(getFragmentManager(), new SceneFadeFragment(), R.id.content, true);
                }

                @Override
                public Object getValue() {
                    // getDelayLabel is given the "no fade" text to use as its label.
                    return SceneScheduleFormatter.getDelayLabel(getItem(), getString(R.string.scene_no_fade));
                }
            }));
        }

        rows.add(new HeaderItem(new HeaderItem.HeaderConfig() {
            @Override
            public Object getLabel() {
                return R.string.scene_edit_zone_header;
            }
        }));

        // Add in the "All [things]" checkbox
        rows.add(new EditZoneAllItem(new CheckboxItem.CheckboxConfig() {
            @Override
            public boolean isChecked() {
                // If all zones are "checked", return checked, if any are not,
                // return not checked.
                for(Zone z : Application.getInstance().getClient().getZoneList()) {
                    // Walks the client's zone list but reads the local copies through getZone,
                    // which relies on onViewCreated having made a copy for every system zone. One
                    // unticked zone makes the whole box unchecked.
                    if(!getZone(z.getZoneId()).getJson().optBoolean("included", false)) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public Object getLabel() {
                return R.string.scene_edit_zone_all;
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changes every copy, then refreshes once, so each zone checkbox shows the new
                // state.
                setAllZonesIncluded(isChecked);
                hideKeyboard();
            }
        }));


        for(final Zone z : zones) {
            // Worked out once while the rows are built. With 3 zones, index 2 >= 3 - 1, so only
            // the last row hides its divider.
            final boolean isLastItem = zones.indexOf(z) >= zones.size() - 1;

            rows.add(new EditZoneRowItem(new EditZoneData() {
                @Override
                public boolean isDividerVisible() {
                    return !isLastItem;
                }

                @Override
                public Zone getZone() {
                    return z;
                }

                @Override
                public Object getLabel() {
                    return z.getDisplayName();
                }

                @Override
                public boolean isChecked() {
                    return z.getJson().optBoolean("included", false);
                }

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Refreshing the adapter also recomputes the "all zones" checkbox from the new
                    // flags.
                    setZoneIncludedAndRefresh(z, isChecked);
                    hideKeyboard();
                }

                @Override
                public void runRowAction(Context context, RowLayout row) {
                    super.runRowAction(context, row);
                    hideKeyboard();
                    // The details screen gets the scene-local copy, not the client's live zone.
                    FragmentUtils.replaceFragment(getFragmentManager(), LightDetailsFragment.newInstance(getZone()), R.id.content, true);
                }


            }));
        }

        if (getMode() == Mode.Edit) {
            rows.add(new ButtonItem(new ButtonItem.ButtonConfig() {
                @Override
                public Object getLabel() {
                    return R.string.scene_edit_remove_scene;
                }

                @Override
                public void onClick(View v) {
                    hideKeyboard();

                    // Saving is turned off while the delete confirmation and its request are
                    // pending, and the result goes to the same edit callback as save.
                    setSaveEnabled(false);
                    SceneScheduleFormatter.confirmDeleteScene(getActivity(), getItem(), new EditCallback(SceneEditFragment.this, "SceneEditActivity"));
                }
            }));
        }

        return rows;
    }

    // Helper sets "all zones" to checked or unchecked
    private void setAllZonesIncluded(boolean included) {
        for(Zone z : this.zones) {
            setZoneIncluded(z, included);
        }
        // One refresh after all the flags are set, instead of one per zone.
        getAdapter().notifyDataSetChanged();
    }

    // Helper method to set a zone to checked "included" then refresh the adapter
    private void setZoneIncludedAndRefresh(Zone z, boolean included) {
        setZoneIncluded(z, included);
        getAdapter().notifyDataSetChanged();
    }

    private void setZoneIncluded(Zone z, boolean included) {
        try {
            // Writes the flag into the zone's own JSON, where save, the row checkboxes and the
            // "all zones" check read it back. A failure is logged and the flag is left as it was.
            z.getJson().put("included", included);
        } catch (JSONException e) {
            Log.e("SceneEditActivity", "Could not set included zone property", e);
        }
    }

    @Override
    protected Object getDefaultTitle() {
        // An edited scene shows its own name; Add and Duplicate show the generic "add a scene"
        // title.
        return getMode() == Mode.Edit ? getItem().getDisplayName() : R.string.title_add_a_scene;
    }

}
