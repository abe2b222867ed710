/*
 * Base for commands that send a set of property values. Each constructor first writes the service
 * and an optional ID. It then packs the properties into one nested JSON object, stored under the
 * key that the subclass supplies.
 */
package us.bridanix.lighting.client.command;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import us.bridanix.lighting.client.Command;
import us.bridanix.lighting.client.model.Property;
import us.bridanix.lighting.client.model.PropertyList;

public abstract class SetPropertiesCommand extends Command {

	/**
	 * Called from the constructor before subclass fields are initialised, so overrides must return
	 * a value that does not depend on instance state.
	 */
	protected abstract String getPropertyKey();

	public SetPropertiesCommand(final String service, final String id_key, final int id_val, final Property property) {
		super(service, id_key, id_val);
		setProperties(new PropertyList(property));
	}

	public SetPropertiesCommand(final String service, final String id_key, final int id_val, final PropertyList properties) {
		super(service, id_key, id_val);
		setProperties(properties);
	}

	public SetPropertiesCommand(final String service, final Property property) {
		super(service);
		setProperties(new PropertyList(property));
	}

	public SetPropertiesCommand(final String service, final PropertyList properties) {
		super(service);
		setProperties(properties);
	}

	private void setProperties(final PropertyList properties) {
		try {
			final JSONObject list = new JSONObject();
			// A null list throws from this loop. An empty list still writes an empty object. If a
			// key repeats, the last value wins.
			for (Property property : properties) {
				list.put(property.getKey(), property.getValue());
			}
			put(getPropertyKey(), list);
		} catch (JSONException ex) {
			Log.e("SetProperties", "Could not generate command", ex);
		}
	}
}
