/*
 * Holds a single process-wide position in static fields. Each setter overwrites one value on its
 * own, so a caller that records a fix sets all three.
 */
package com.solteno;

/**
 * The last position reported by the location tracker.
 */
public class GPSCoordinates {
    private static double gpsLat;
    private static double gpsLon;
    private static long gpsTime;

    public static void setGpsLat(double lat) {
        gpsLat = lat;
    }

    public static void setGpsLon(double lon) {
        gpsLon = lon;
    }

    public static void setGpsTime(long time) {
        gpsTime = time;
    }
}
