package com.jalberix.gps_trace_orange.ui.fragments.base;

/**
 * Base class for all fragments contain map.
 */
public interface BaseMapFragment {
    /**
     * Center map to position, set for marker
     *
     * @param latitude
     * @param longitude
     */
    public abstract void centerMap(double latitude, double longitude);

    /**
     * Center map to position, set for marker
     *
     * @param latitude
     * @param longitude
     */
    public abstract void centerMapWithMarkerPadding(double latitude, double longitude);

    /*
     * Center map to position with optional padding in px
     *
     * @param latitude
     * @param longitude
     */
    public abstract void centerMapWithCustomPadding(final double latitude, final double longitude, final int left, final int top, final int right, final int bottom);

    /**
     * Set map padding in px for each side: left, top, right, bottom respectively
     */
    public abstract void setMapPadding(int left, int top, int right, int bottom);
}
