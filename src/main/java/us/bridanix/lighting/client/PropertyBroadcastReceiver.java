/*
 * Listens for client intents and reports only the properties a subclass asked for. It reads the
 * PropertyList object from the response, or from the status update when there is no response. It
 * copies the watched keys into a PropertyList and calls onPropertiesChanged at most once per
 * intent.
 */
package us.bridanix.lighting.client;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import us.bridanix.lighting.client.model.Property;
import us.bridanix.lighting.client.model.PropertyList;

public abstract class PropertyBroadcastReceiver extends Client.IntentReceiver {

	private final List<String> watchedProperties = new ArrayList<String>();

	/**
	 * Null names are skipped; duplicates are kept but only feed the contains check, so they never
	 * duplicate output.
	 */
	public PropertyBroadcastReceiver(final String... properties) {
		if (properties != null) {
			for (int i = 0; i < properties.length; i++) {
				if (properties[i] != null) {
					this.watchedProperties.add(properties[i]);
				}
			}
		}
	}

	@Override
	public void onClientIntent(final Context context, final Client.ClientIntent clientIntent) {
		Response response = clientIntent.getResponse();
		if (response == null) {
			response = clientIntent.getStatusUpdate();
		}

		if ((response != null) && response.has("PropertyList")) {
			final JSONObject propertyList = response.optJSONObject("PropertyList");
			if (propertyList != null) {
				Log.v("PropertyBroadcastReceiv", "Response has property list: " + propertyList);
				final PropertyList props = new PropertyList();
				final Iterator<String> keys = propertyList.keys();
				while (keys.hasNext()) {
					final String key = keys.next();
					if (watchedProperties.contains(key)) {
						// Values come straight from opt, so nested objects or arrays arrive as
						// JSON types without conversion.
						props.putProperty(new Property(key, propertyList.opt(key)));
					}
				}
				// An intent with no watched key produces no callback at all.
				if (!props.isEmpty()) {
					Log.i("PropertyBroadcastReceiv", "Found watvched properties in response: " + props);
					this.onPropertiesChanged(props);
				}
			}
		}
	}

	protected abstract void onPropertiesChanged(final PropertyList properties);
}
