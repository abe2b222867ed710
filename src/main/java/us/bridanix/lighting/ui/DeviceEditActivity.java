/*
 * Edit screen for a single zone built on the generic EditActivity, which drives the flow through
 * the loadItem, createNewItem and createListFragment hooks supplied here. Start helpers launch it
 * for a result from an activity or a fragment. One of them also passes the device type's ordinal
 * as an extra.
 */
package us.bridanix.lighting.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.client.ResponseCallback;
import us.bridanix.lighting.client.command.DeleteZoneCommand;
import us.bridanix.lighting.client.model.Zone;
import us.bridanix.lighting.ui.edit.EditActivity;
import us.bridanix.lighting.ui.edit.EditListFragment;

public class DeviceEditActivity extends EditActivity<Zone> {

    public static void start(Activity parent, int zoneId, Mode mode, int requestCode) {
        startForResult(DeviceEditActivity.class, parent, zoneId, mode, requestCode);
    }

    public static void startWithDeviceType(Activity parent, int zoneId, Mode mode, int requestCode, Zone.DeviceType deviceType) {
        Bundle extras = new Bundle();
        extras.putInt("param.deviceType", deviceType.ordinal());
        startForResult(DeviceEditActivity.class, parent, zoneId, mode, requestCode, extras);
    }

    public static void startFromFragment(Fragment fragment, int zoneId, Mode mode, int requestCode) {
        startForResult(DeviceEditActivity.class, fragment, zoneId, mode, requestCode);
    }

    /**
     * Works on a deep copy, so edits do not touch the client's zone object; a null zone gives
     * null.
     */
    protected Zone loadZone(int id) {
        return Zone.deepCopy(Application.getInstance().getClient().getZone(id));
    }

    @Override
    protected Zone loadItem(int id) {
        return loadZone(id);
    }

    @Override
    public void finish() {
        super.finish();
        // Outside Edit mode, leaving without a successful save (RESULT_CANCELED) removes the new
        // zone again.
        if (getMode() != Mode.Edit && getResultCode() == RESULT_CANCELED) {
            Application app = (Application) getApplication();
            // getItem must return the zone here, because its id names the zone to delete.
            app.getClient().dispatchCommand(new DeleteZoneCommand(getItem().getZoneId()), new ResponseCallback(this, "DeviceEditActivity"));
        }
    }

    protected Zone createZone() {
        return new Zone();
    }

    @Override
    protected EditListFragment<Zone> createListFragment() {
        return new DeviceEditFragment();
    }

    @Override
    protected Zone createNewItem() {
        return createZone();
    }

}
