/*
 * Callback for a coordinate lookup: either an address with its coordinates, or no result.
 */
package com.solteno;

public interface IGetLocationByCoordinates {
    void onLocationFound(String address, double lat, double lon);

    void onNoLocation();
}
