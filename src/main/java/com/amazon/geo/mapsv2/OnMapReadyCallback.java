/*
 * Receives the AmazonMap once MapView delivers a ready map.
 */
package com.amazon.geo.mapsv2;

public interface OnMapReadyCallback
{
    public void onMapReady(AmazonMap map);
}
