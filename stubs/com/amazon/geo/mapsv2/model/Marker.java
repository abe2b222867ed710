// Stand-in for the Amazon Maps v2 SDK (com.amazon.geo.mapsv2; its map engine is not available here): only the
// members AmazonMapController and LocationFragment call. No renderer: it keeps camera and markers in memory.
package com.amazon.geo.mapsv2.model;

import java.util.List;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final List<Marker> owner;

    /**
     * owner is the map's marker list; remove() takes the marker out of it.
     */
    public Marker(LatLng position, String title, List<Marker> owner) {
        this.position = position;
        this.title = title;
        this.owner = owner;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        owner.remove(this);
    }
}
