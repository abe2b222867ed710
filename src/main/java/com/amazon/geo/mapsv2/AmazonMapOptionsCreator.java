/*
 * Serializes AmazonMapOptions into an Android Parcel and rebuilds them, serving as the
 * Parcelable.Creator for those options. writeToParcel and readOptions share one fixed field order:
 * the zoom level as a plain int, the camera position as a Parcelable, then every other field
 * through writeValue, which tags each value with its type and allows null. A field that comes back
 * null was never set, so its setter is skipped. Adding or moving a field needs the same change at
 * the same position in both methods, or every later field lands in the wrong slot.
 */
package com.amazon.geo.mapsv2;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.geo.mapsv2.model.CameraPosition;

public class AmazonMapOptionsCreator implements Parcelable.Creator
{
    // ===========================================================
    // Static Methods
    // ===========================================================
    static void writeToParcel(final AmazonMapOptions options, final Parcel out, final int flags)
    {
        // Written with writeInt, so the zoom level has no null state and is always restored.
        out.writeInt(options.getZoomLevel());
        out.writeParcelable(options.getCameraPosition(), flags);
        // From here on each getter result is boxed and written with writeValue, so options left
        // unset are kept as null.
        out.writeValue(options.getZoomControlsEnabled());
        out.writeValue(options.getZoomGesturesEnabled());
        out.writeValue(options.getScrollGesturesEnabled());
        out.writeValue(options.getTiltGesturesEnabled());
        out.writeValue(options.getRotateGesturesEnabled());
        out.writeValue(options.getCompassEnabled());
        out.writeValue(options.getMyLocationButtonEnabled());
        out.writeValue(options.getIndoorLevelPickerEnabled());
        out.writeValue(options.getMapToolbarEnabled());
        out.writeValue(options.getLiteMode());
        out.writeValue(options.getZOrderMediaTreeMapViewOnTop());
        out.writeValue(options.getUseViewLifecycleInFragment());
        out.writeValue(options.getZOrderOnTop());
        out.writeValue(options.getAmbientEnabled());
        out.writeValue(options.getMapType());
        out.writeValue(options.getLatLngBoundsForCameraTargetMinX());
        out.writeValue(options.getLatLngBoundsForCameraTargetMinY());
        out.writeValue(options.getLatLngBoundsForCameraTargetMaxX());
        out.writeValue(options.getLatLngBoundsForCameraTargetMaxY());
        out.writeValue(options.getMinZoomPreference());
    }

    /**
     * Reads the next tagged value. Boolean.class.cast passes null through but throws
     * ClassCastException if a value of another type sits at this position.
     */
    private static Boolean readBoolean(final Parcel in)
    {
        return Boolean.class.cast(in.readValue(Boolean.class.getClassLoader()));
    }

    /**
     * Integer counterpart of readBoolean, used for the map type and the minimum zoom preference.
     */
    private static Integer readInteger(final Parcel in)
    {
        return Integer.class.cast(in.readValue(Integer.class.getClassLoader()));
    }

    // ===========================================================
    // Public Methods
    // ===========================================================

    public AmazonMapOptions readOptions(final Parcel in)
    {
        // Reads must happen in exactly the order writeToParcel wrote them, since a Parcel stores
        // no field names.
        final int zoomLevel = in.readInt();
        // A camera position written as null is read back as null and passed to setCameraPosition
        // as is.
        final CameraPosition cameraPosition = CameraPosition.class.cast(in.readParcelable(CameraPosition.class.getClassLoader()));
        final Boolean zoomControlsEnabled = readBoolean(in);
        final Boolean zoomGesturesEnabled = readBoolean(in);
        final Boolean scrollGesturesEnabled = readBoolean(in);
        final Boolean tiltGesturesEnabled = readBoolean(in);
        final Boolean rotateGesturesEnabled = readBoolean(in);
        final Boolean compassEnabled = readBoolean(in);
        final Boolean myLocationButtonEnabled = readBoolean(in);
        final Boolean indoorLevelPickerEnabled = readBoolean(in);
        final Boolean mapToolbarEnabled = readBoolean(in);
        final Boolean liteMode = readBoolean(in);
        final Boolean zOrdermediaTreeMapViewOnTop = readBoolean(in);
        final Boolean useViewLifecycleInFragment = readBoolean(in);
        final Boolean zOrderOnTop = readBoolean(in);
        final Boolean ambientEnabled = readBoolean(in);
        final Integer mapType = readInteger(in);
        final Boolean latLngBoundsForCameraTargetMinX = readBoolean(in);
        final Boolean latLngBoundsForCameraTargetMinY = readBoolean(in);
        final Boolean latLngBoundsForCameraTargetMaxX = readBoolean(in);
        final Boolean latLngBoundsForCameraTargetMaxY = readBoolean(in);
        final Integer minZoomPreference = readInteger(in);

        final AmazonMapOptions options = new AmazonMapOptions();
        options.setZoomLevel(zoomLevel);
        options.setCameraPosition(cameraPosition);

        // Example: a compass flag written as null is read back as null, so setCompassEnabled is
        // skipped and the default stays. A written false is restored as false.
        if (zoomControlsEnabled != null) options.setZoomControlsEnabled(zoomControlsEnabled.booleanValue());
        if (zoomGesturesEnabled != null) options.setZoomGesturesEnabled(zoomGesturesEnabled.booleanValue());
        if (scrollGesturesEnabled != null) options.setScrollGesturesEnabled(scrollGesturesEnabled.booleanValue());
        if (tiltGesturesEnabled != null) options.setTiltGesturesEnabled(tiltGesturesEnabled.booleanValue());
        if (rotateGesturesEnabled != null) options.setRotateGesturesEnabled(rotateGesturesEnabled.booleanValue());
        if (compassEnabled != null) options.setCompassEnabled(compassEnabled.booleanValue());
        if (myLocationButtonEnabled != null) options.setMyLocationButtonEnabled(myLocationButtonEnabled.booleanValue());
        if (indoorLevelPickerEnabled != null) options.setIndoorLevelPickerEnabled(indoorLevelPickerEnabled.booleanValue());
        if (mapToolbarEnabled != null) options.setMapToolbarEnabled(mapToolbarEnabled.booleanValue());
        if (liteMode != null) options.setLiteMode(liteMode.booleanValue());

        if (zOrdermediaTreeMapViewOnTop != null) options.setZOrderMediaTreeMapViewOnTop(zOrdermediaTreeMapViewOnTop);
        if (zOrderOnTop != null) options.setZOrderOnTop(zOrderOnTop);
        if (useViewLifecycleInFragment != null) options.setUseViewLifecycleInFragment(useViewLifecycleInFragment);
        if (ambientEnabled != null) options.setAmbientEnabled(ambientEnabled);

        // The map type is applied only when one was written, so an unset map type keeps the
        // default of the new options.
        if (mapType != null) options.setMapType(mapType);

        if (latLngBoundsForCameraTargetMinY != null) options.setLatLngBoundsForCameraTargetMinY(latLngBoundsForCameraTargetMinY);
        if (latLngBoundsForCameraTargetMinX != null) options.setLatLngBoundsForCameraTargetMinX(latLngBoundsForCameraTargetMinX);
        if (latLngBoundsForCameraTargetMaxX != null) options.setLatLngBoundsForCameraTargetMaxX(latLngBoundsForCameraTargetMaxX);
        if (latLngBoundsForCameraTargetMaxY != null) options.setLatLngBoundsForCameraTargetMaxY(latLngBoundsForCameraTargetMaxY);

        if (minZoomPreference != null) options.setMinZoomPreference(minZoomPreference);

        return options;
    }

    /**
     * Returns an array of size slots, all null, as Parcelable.Creator requires for newArray.
     */
    public AmazonMapOptions[] newOptionsArray(final int size)
    {
        return new AmazonMapOptions[size];
    }

    // ===========================================================
    // Overridden Methods
    // ===========================================================
    @Override
    public Object createFromParcel(final Parcel in)
    {
        // Raw Creator entry point; it delegates to readOptions, which callers can use directly to
        // avoid a cast.
        return readOptions(in);
    }

    @Override
    public Object[] newArray(final int size)
    {
        return newOptionsArray(size);
    }

}
