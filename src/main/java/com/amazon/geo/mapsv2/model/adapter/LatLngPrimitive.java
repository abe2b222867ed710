/*
 * Adapts a LatLng to ILatLngPrimitive without copying it: latitude and longitude are read from the
 * wrapped LatLng each time they are requested.
 */
package com.amazon.geo.mapsv2.model.adapter;

import com.amazon.geo.mapsv2.model.LatLng;
import com.amazon.geo.mapsv2.model.internal.ILatLngPrimitive;
import com.amazon.geo.mapsv2.pvt.DelegateWrapper;

public class LatLngPrimitive extends DelegateWrapper<LatLng> implements ILatLngPrimitive {

	public LatLngPrimitive(final LatLng latLng) {
		super(latLng);
	}

	@Override
	public double getLatitude() {
		return this.getWrapped().latitude;
	}

	@Override
	public double getLongitude() {
		return this.getWrapped().longitude;
	}

}
