/*
 * Empty type; StreetViewPanoramaView.getStreetViewPanorama only ever returns null for it.
 */
package com.amazon.geo.mapsv2;

public class StreetViewPanorama
{
}
