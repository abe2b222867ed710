/*
 * Exposes MarkerOptions through IMarkerOptionsPrimitive by forwarding each getter to the wrapped
 * options at call time, so nothing is cached here. Only icon and position need conversion, and
 * both go through ModelConverter. The class is package-private, so code outside this package gets
 * it from ModelConverter.toMarkerOptionsPrimitive.
 */
package com.amazon.geo.mapsv2.model.adapter;

import com.amazon.geo.mapsv2.model.MarkerOptions;
import com.amazon.geo.mapsv2.model.internal.IBitmapDescriptorDelegate;
import com.amazon.geo.mapsv2.model.internal.ILatLngPrimitive;
import com.amazon.geo.mapsv2.model.internal.IMarkerOptionsPrimitive;
import com.amazon.geo.mapsv2.pvt.DelegateWrapper;

class MarkerOptionsPrimitive extends DelegateWrapper<MarkerOptions> implements
		IMarkerOptionsPrimitive {

	public MarkerOptionsPrimitive(final MarkerOptions markerOptions) {
		super(markerOptions);
	}

	@Override
	public float getAlpha() {
		return this.getWrapped().getAlpha();
	}

	@Override
	public float getAnchorU() {
		return this.getWrapped().getAnchorU();
	}

	@Override
	public float getAnchorV() {
		return this.getWrapped().getAnchorV();
	}

	@Override
	public IBitmapDescriptorDelegate getIcon() {
		// Returns the descriptor's own delegate cast to IBitmapDescriptorDelegate, or null when no
		// icon is set.
		return ModelConverter.toBitmapDescriptorDelegate(this.getWrapped().getIcon());
	}

	@Override
	public float getInfoWindowAnchorU() {
		return this.getWrapped().getInfoWindowAnchorU();
	}

	@Override
	public float getInfoWindowAnchorV() {
		return this.getWrapped().getInfoWindowAnchorV();
	}

	@Override
	public ILatLngPrimitive getPosition() {
		// Builds a new LatLngPrimitive on every call, so repeated calls return distinct objects; a
		// null position gives null.
		return ModelConverter.toLatLngPrimitive(this.getWrapped().getPosition());
	}

	@Override
	public float getRotation() {
		return this.getWrapped().getRotation();
	}

	@Override
	public String getSnippet() {
		return this.getWrapped().getSnippet();
	}

	@Override
	public String getTitle() {
		return this.getWrapped().getTitle();
	}

	@Override
	public boolean isDraggable() {
		return this.getWrapped().isDraggable();
	}

	@Override
	public boolean isFlat() {
		return this.getWrapped().isFlat();
	}

	@Override
	public boolean isVisible() {
		return this.getWrapped().isVisible();
	}

}
