/*
 * Presents a LatLngBounds as ILatLngBoundsPrimitive by converting both corners to LatLngPrimitive
 * wrappers in the constructor and returning those same instances from the getters.
 */
package com.amazon.geo.mapsv2.model.adapter;

import com.amazon.geo.mapsv2.model.LatLngBounds;
import com.amazon.geo.mapsv2.model.internal.ILatLngBoundsPrimitive;
import com.amazon.geo.mapsv2.model.internal.ILatLngPrimitive;
import com.amazon.geo.mapsv2.pvt.DelegateWrapper;

public class LatLngBoundsPrimitive extends DelegateWrapper<LatLngBounds> implements
        ILatLngBoundsPrimitive {
	private final ILatLngPrimitive southwest;

	private final ILatLngPrimitive northeast;

	public LatLngBoundsPrimitive(final LatLngBounds latLngBounds) {
		super(latLngBounds);
		// A corner that is null in the bounds stays null here, because the converter passes null
		// through.
		this.southwest = ModelConverter.toLatLngPrimitive(latLngBounds.southwest);
		this.northeast = ModelConverter.toLatLngPrimitive(latLngBounds.northeast);

	}

	@Override
	public ILatLngPrimitive getNortheast() {
		return this.northeast;
	}

	@Override
	public ILatLngPrimitive getSouthwest() {
		return this.southwest;
	}

}
