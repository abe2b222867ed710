/*
 * Shows one checkbox row for each entry of the zone-label map and sends the chosen zone id to the
 * connected system as its time-zone property. selectedZone is the only shared state. Each row
 * reads it when bound to decide its checked mark. A row change writes it, redraws the list and
 * sends a SetSystemPropertiesCommand. onViewCreated seeds it from the client's cached system properties.
 */
package us.bridanix.lighting.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Client;
import us.bridanix.lighting.client.ResponseCallback;
import us.bridanix.lighting.client.command.SetSystemPropertiesCommand;
import us.bridanix.lighting.client.model.Property;
import us.bridanix.lighting.client.model.SystemPropertyKeys;
import us.bridanix.lighting.ui.ActionBarValueFragment;
import us.bridanix.lighting.ui.widgets.rows.CheckboxItem;
import us.bridanix.lighting.ui.widgets.rows.RowAdapter;
import us.bridanix.lighting.ui.widgets.rows.RowItem;
import us.bridanix.lighting.ui.widgets.rows.RowLayout;
import us.bridanix.lighting.utils.TimeZoneUtils;

public class TimeZoneFragment extends ActionBarValueFragment {
    /**
     * Id of the chosen zone. It stays 0 until onViewCreated finds a numeric stored time-zone
     * property, so with no stored value only a row keyed 0, if the map has one, shows checked.
     */
    private int selectedZone = 0;

    @Override
    public ListAdapter getListAdapter() {
        return getRowAdapter();
    }

    public RowAdapter getRowAdapter() {
        // The cast holds because the only adapter this class ever sets is the RowAdapter from
        // buildRows.
        return (RowAdapter) super.getListAdapter();
    }

    private RowAdapter buildRows() {
        ArrayList<RowItem> items = new ArrayList<>();
        // Keys are the zone ids written into the property and values are the labels shown. The key
        // set's iteration order decides the row order.
        Map<Integer, Integer> stringMap = TimeZoneUtils.getZoneLabelMap();

        for (final Integer zoneId : stringMap.keySet()) {
            final Integer zoneLabel = stringMap.get(zoneId);
            items.add(new CheckboxItem(new CheckboxItem.CheckboxConfig() {

                @Override
                public Object getLabel() {
                    return zoneLabel;
                }

                @Override
                public boolean isChecked() {
                    // zoneId is unboxed for the comparison. This runs on every bind, so once
                    // selectedZone changes and the adapter is notified, only the row whose key
                    // matches shows checked.
                    return selectedZone == zoneId;
                }

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // State is updated and the list redrawn before the request goes out, so the
                    // check mark moves at once without waiting for a reply.
                    selectedZone = zoneId;
                    getRowAdapter().notifyDataSetChanged();
                    // The same zone id that marks the row checked is sent as the property value.
                    Property timeZoneProp = new Property(SystemPropertyKeys.timeZone, selectedZone);
                    Application.getInstance().getClient()
                            .dispatchCommand(new SetSystemPropertiesCommand(timeZoneProp),
                                    new ResponseCallback(TimeZoneFragment.this, "TimeZoneFragment"));
                }

                @Override
                public boolean isSelectable() {
                    return false;
                }
            }));
        }

        return new RowAdapter(getActivity(), items);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_fragment_with_dividers, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is set before selectedZone is read. This works because rows read
        // selectedZone only when they are bound during layout. For example, a stored value of 5
        // makes the row keyed 5 checked on its first draw.
        setListAdapter(buildRows());

        Client client = Application.getInstance().getClient();
        Property timeZoneProp = client.getSystemProperties().getProperty(SystemPropertyKeys.timeZone.getKey());
        // A missing or non-numeric value leaves the current selection unchanged, which is 0 on
        // first creation.
        if (timeZoneProp != null && timeZoneProp.getValue() instanceof Number) {
            selectedZone = timeZoneProp.asInt();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        RowItem item = getRowAdapter().getItemAt(position);
        // Runs the tapped row's action, which for a time zone row selects that zone. The clicked
        // view must be a RowLayout or the cast fails.
        item.getConfig().runRowAction(getActivity(), (RowLayout) v);
    }

    @Override
    protected Object getDefaultTitle() {
        return R.string.settings_row_title_time_zone;
    }
}
