/*
 * Presents a CameraPosition through ICameraPositionPrimitive: the target is turned into a
 * LatLngPrimitive once, at construction, while bearing, tilt and zoom are read from the wrapped
 * object on each call.
 */
package com.amazon.geo.mapsv2.model.adapter;

import com.amazon.geo.mapsv2.model.CameraPosition;
import com.amazon.geo.mapsv2.model.internal.ICameraPositionPrimitive;
import com.amazon.geo.mapsv2.model.internal.ILatLngPrimitive;
import com.amazon.geo.mapsv2.pvt.DelegateWrapper;

public class CameraPositionPrimitive extends DelegateWrapper<CameraPosition> implements
        ICameraPositionPrimitive {
	private final ILatLngPrimitive target;

	public CameraPositionPrimitive(final CameraPosition cameraPosition) {
		super(cameraPosition);
		// A null target stays null, since toLatLngPrimitive returns null for null input.
		this.target = ModelConverter.toLatLngPrimitive(cameraPosition.target);
	}

	@Override
	public float getBearing() {
		return this.getWrapped().bearing;
	}

	@Override
	public ILatLngPrimitive getTarget() {
		return target;
	}

	@Override
	public float getTilt() {
		return this.getWrapped().tilt;
	}

	@Override
	public float getZoom() {
		return this.getWrapped().zoom;
	}
}
