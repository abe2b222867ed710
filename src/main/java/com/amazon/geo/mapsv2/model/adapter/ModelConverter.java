/*
 * Converts between the public model types and the primitive or delegate interfaces used by the map
 * internals. Every method maps a null argument to null. The to...Primitive methods wrap the
 * original object in an adapter, while toCameraPosition and toLatLng copy values into new model
 * objects. The adapters call back into toLatLngPrimitive and toLatLngBoundsPrimitive, so nested
 * points and bounds are converted the same way.
 */
package com.amazon.geo.mapsv2.model.adapter;

import com.amazon.geo.mapsv2.CameraUpdate;
import com.amazon.geo.mapsv2.internal.ICameraUpdateDelegate;
import com.amazon.geo.mapsv2.model.BitmapDescriptor;
import com.amazon.geo.mapsv2.model.CameraPosition;
import com.amazon.geo.mapsv2.model.LatLng;
import com.amazon.geo.mapsv2.model.LatLngBounds;
import com.amazon.geo.mapsv2.model.MarkerOptions;
import com.amazon.geo.mapsv2.model.VisibleRegion;
import com.amazon.geo.mapsv2.model.internal.IBitmapDescriptorDelegate;
import com.amazon.geo.mapsv2.model.internal.ICameraPositionPrimitive;
import com.amazon.geo.mapsv2.model.internal.ILatLngBoundsPrimitive;
import com.amazon.geo.mapsv2.model.internal.ILatLngPrimitive;
import com.amazon.geo.mapsv2.model.internal.IMarkerOptionsPrimitive;
import com.amazon.geo.mapsv2.model.internal.IVisibleRegionPrimitive;

public class ModelConverter {

	public static ICameraUpdateDelegate toCameraUpdateDelegate(final CameraUpdate cameraUpdate) {

		// Class.cast throws ClassCastException, rather than returning null, if the update's
		// delegate is not an ICameraUpdateDelegate.
		return cameraUpdate == null ? null : ICameraUpdateDelegate.class.cast(cameraUpdate.getDelegate());
	}

	public static CameraPosition toCameraPosition(final ICameraPositionPrimitive cameraPosition) {

		// The target goes through toLatLng first, and a null target is passed on as null; zoom,
		// tilt and bearing then follow in the constructor's order.
		return cameraPosition == null ? null : new CameraPosition(toLatLng(cameraPosition.getTarget()),
				cameraPosition.getZoom(), cameraPosition.getTilt(), cameraPosition.getBearing());
	}

	public static LatLng toLatLng(final ILatLngPrimitive latLng) {

		return latLng == null ? null : new LatLng(latLng.getLatitude(), latLng.getLongitude());
	}

	public static IBitmapDescriptorDelegate toBitmapDescriptorDelegate(final BitmapDescriptor descriptor) {

		// Same cast rule as toCameraUpdateDelegate: a descriptor whose delegate has another type
		// fails with ClassCastException.
		return descriptor == null ? null : IBitmapDescriptorDelegate.class.cast(descriptor
				.getDelegate());
	}

	public static ICameraPositionPrimitive toCameraPositionPrimitive(
			final CameraPosition cameraPosition) {

		// Wrapping keeps a reference to the original position; toCameraPosition on the result
		// copies its values into a new CameraPosition.
		return cameraPosition == null ? null : new CameraPositionPrimitive(cameraPosition);
	}

	public static ILatLngBoundsPrimitive toLatLngBoundsPrimitive(final LatLngBounds latLngBounds) {

		return latLngBounds == null ? null : new LatLngBoundsPrimitive(latLngBounds);
	}

	public static ILatLngPrimitive toLatLngPrimitive(final LatLng latLng) {

		return latLng == null ? null : new LatLngPrimitive(latLng);
	}

	public static IMarkerOptionsPrimitive toMarkerOptionsPrimitive(final MarkerOptions markerOptions) {

		return markerOptions == null ? null : new MarkerOptionsPrimitive(markerOptions);
	}

	public static IVisibleRegionPrimitive toVisibleRegionPrimitive(final VisibleRegion visibleRegion) {

		return visibleRegion == null ? null : new VisibleRegionPrimitive(visibleRegion);
	}
}
