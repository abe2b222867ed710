/*
 * Adapts a VisibleRegion to IVisibleRegionPrimitive by converting its four corners and its bounds
 * into primitive wrappers once, in the constructor, and returning those stored instances from the
 * getters. Because the bounds go through toLatLngBoundsPrimitive, their southwest and northeast
 * corners are converted at construction as well.
 */
package com.amazon.geo.mapsv2.model.adapter;

import com.amazon.geo.mapsv2.model.VisibleRegion;
import com.amazon.geo.mapsv2.model.internal.ILatLngBoundsPrimitive;
import com.amazon.geo.mapsv2.model.internal.ILatLngPrimitive;
import com.amazon.geo.mapsv2.model.internal.IVisibleRegionPrimitive;
import com.amazon.geo.mapsv2.pvt.DelegateWrapper;

public class VisibleRegionPrimitive extends DelegateWrapper<VisibleRegion> implements
        IVisibleRegionPrimitive {
	private final ILatLngPrimitive nearLeft;

	private final ILatLngPrimitive nearRight;

	private final ILatLngPrimitive farLeft;

	private final ILatLngPrimitive farRight;

	private final ILatLngBoundsPrimitive latLngBounds;

	public VisibleRegionPrimitive(final VisibleRegion visibleRegion) {
		super(visibleRegion);
		// Each field is converted on its own and none depends on another, so their order does not
		// matter; a null field in the region stays null and is returned unchanged by its getter.
		this.nearLeft = ModelConverter.toLatLngPrimitive(visibleRegion.nearLeft);
		this.nearRight = ModelConverter.toLatLngPrimitive(visibleRegion.nearRight);
		this.farLeft = ModelConverter.toLatLngPrimitive(visibleRegion.farLeft);
		this.farRight = ModelConverter.toLatLngPrimitive(visibleRegion.farRight);
		this.latLngBounds = ModelConverter.toLatLngBoundsPrimitive(visibleRegion.latLngBounds);
	}

	@Override
	public ILatLngPrimitive getFarLeft() {
		return this.farLeft;
	}

	@Override
	public ILatLngPrimitive getFarRight() {
		return this.farRight;
	}

	@Override
	public ILatLngBoundsPrimitive getLatLngBounds() {
		return this.latLngBounds;
	}

	@Override
	public ILatLngPrimitive getNearLeft() {
		return this.nearLeft;
	}

	@Override
	public ILatLngPrimitive getNearRight() {
		return this.nearRight;
	}

}
