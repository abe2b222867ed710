/*
 * Each static field holds one shared DelegateConverter, created once when the class is
 * initialized, that turns an internal delegate into its public model object. Every convert call
 * builds a new wrapper through that type's one-argument constructor, so converting the same
 * delegate twice yields two distinct objects. Nothing here checks for null: a null delegate goes
 * straight to the constructor. The converters keep no state, so any caller in the package can
 * reuse them.
 */
package com.amazon.geo.mapsv2;

import com.amazon.geo.mapsv2.internal.IProjectionDelegate;
import com.amazon.geo.mapsv2.internal.IUiSettingsDelegate;
import com.amazon.geo.mapsv2.model.Polygon;
import com.amazon.geo.mapsv2.model.Polyline;
import com.amazon.geo.mapsv2.model.internal.ICircleDelegate;
import com.amazon.geo.mapsv2.model.internal.IGroundOverlayDelegate;
import com.amazon.geo.mapsv2.model.internal.IIndoorBuildingDelegate;
import com.amazon.geo.mapsv2.model.internal.IMarkerDelegate;
import com.amazon.geo.mapsv2.model.internal.IPolygonDelegate;
import com.amazon.geo.mapsv2.model.internal.IPolylineDelegate;
import com.amazon.geo.mapsv2.model.internal.ITileOverlayDelegate;
import com.amazon.geo.mapsv2.pvt.wrapper.DelegateConverter;

// Converters that wrap internal delegates in their public model objects.
class DelegateConverters {

    /**
     * Circle, GroundOverlay, Marker, TileOverlay and IndoorBuilding are written out in full
     * because only Polygon and Polyline are imported from the model package.
     */
    static final DelegateConverter<com.amazon.geo.mapsv2.model.Circle, ICircleDelegate> circleWrapper = new DelegateConverter<com.amazon.geo.mapsv2.model.Circle, ICircleDelegate>() {
        @Override
        public com.amazon.geo.mapsv2.model.Circle convert(final ICircleDelegate delegate) {
            // A fresh wrapper is made on each call, and no cache maps a delegate to an earlier
            // wrapper.
            return new com.amazon.geo.mapsv2.model.Circle(delegate);
        }
    };
    /**
     * Projection lives in this package, so it needs no import or qualified name.
     */
    static final DelegateConverter<Projection, IProjectionDelegate> projectionWrapper = new DelegateConverter<Projection, IProjectionDelegate>() {
        @Override
        public Projection convert(final IProjectionDelegate delegate) {
            return new Projection(delegate);
        }
    };
    static final DelegateConverter<com.amazon.geo.mapsv2.model.GroundOverlay, IGroundOverlayDelegate> groundOverlayWrapper = new DelegateConverter<com.amazon.geo.mapsv2.model.GroundOverlay, IGroundOverlayDelegate>() {
        @Override
        public com.amazon.geo.mapsv2.model.GroundOverlay convert(final IGroundOverlayDelegate delegate) {
            return new com.amazon.geo.mapsv2.model.GroundOverlay(delegate);
        }
    };
    static final DelegateConverter<com.amazon.geo.mapsv2.model.Marker, IMarkerDelegate> markerWrapper = new DelegateConverter<com.amazon.geo.mapsv2.model.Marker, IMarkerDelegate>() {
        @Override
        public com.amazon.geo.mapsv2.model.Marker convert(final IMarkerDelegate delegate) {
            return new com.amazon.geo.mapsv2.model.Marker(delegate);
        }
    };
    /**
     * Polygon and Polyline here are the imported model classes, not types from this package.
     */
    static final DelegateConverter<Polygon, IPolygonDelegate> polygonWrapper = new DelegateConverter<Polygon, IPolygonDelegate>() {
        @Override
        public Polygon convert(final IPolygonDelegate delegate) {
            return new Polygon(delegate);
        }
    };
    static final DelegateConverter<Polyline, IPolylineDelegate> polylineWrapper = new DelegateConverter<Polyline, IPolylineDelegate>() {
        @Override
        public Polyline convert(final IPolylineDelegate delegate) {
            return new Polyline(delegate);
        }
    };
    /**
     * Tile overlays are wrapped the same way as the other shapes, with no state or checks beyond
     * the constructor call.
     */
    static final DelegateConverter<com.amazon.geo.mapsv2.model.TileOverlay, ITileOverlayDelegate> tileOverlayWrapper = new DelegateConverter<com.amazon.geo.mapsv2.model.TileOverlay, ITileOverlayDelegate>() {
        @Override
        public com.amazon.geo.mapsv2.model.TileOverlay convert(final ITileOverlayDelegate delegate) {
            return new com.amazon.geo.mapsv2.model.TileOverlay(delegate);
        }
    };
    static final DelegateConverter<com.amazon.geo.mapsv2.model.IndoorBuilding, IIndoorBuildingDelegate> indoorBuildingWrapper = new DelegateConverter<com.amazon.geo.mapsv2.model.IndoorBuilding, IIndoorBuildingDelegate>() {
        @Override
        public com.amazon.geo.mapsv2.model.IndoorBuilding convert(final IIndoorBuildingDelegate delegate) {
            return new com.amazon.geo.mapsv2.model.IndoorBuilding(delegate);
        }
    };
    /**
     * The generic argument names UiSettings in full while convert returns the short name. Both
     * resolve to the same class in this package, so the override's return type matches.
     */
    static final DelegateConverter<com.amazon.geo.mapsv2.UiSettings, IUiSettingsDelegate> uiSettingsWrapper = new DelegateConverter<com.amazon.geo.mapsv2.UiSettings, IUiSettingsDelegate>() {
        @Override
        public UiSettings convert(final IUiSettingsDelegate delegate) {
            return new UiSettings(delegate);
        }
    };
}
