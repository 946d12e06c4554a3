/*
 * Computes the length of a path of GPS fixes. computeDistanceInMeters walks the list in order and
 * adds the Haversine distance from each fix to the one before it, treating the earth as a sphere
 * of radius 6371000 metres.
 */
package com.gallevo.sdk.utilities;

import com.gallevo.sdk.data.GPS;

import java.util.List;

public class DistanceCalculator {
    /**
     * Sums the Haversine distance between consecutive points.
     */
    public static double computeDistanceInMeters(List<GPS> locationPoints) { // In meters
        if (0 == locationPoints.size()) {
            return 0.0;
        }

        double distance = 0.0;
        // Because prev starts at the first point, the first pass adds a zero-length leg, so a
        // one-point list yields 0.0.
        GPS prevlocationPoint = locationPoints.get(0);
        for (GPS locationPoint : locationPoints) {
            distance += haversineDistanceBetweenGeoPointsMeters(
                    prevlocationPoint.latitude, prevlocationPoint.longitude,
                    locationPoint.latitude, locationPoint.longitude);
            prevlocationPoint = locationPoint;
        }
        return distance;
    }

    /*
    Calculate distance in meters between two points given in latitude and
    longitude, using the Haversine method.
     */
    public static double haversineDistanceBetweenGeoPointsMeters(double initialLat, double initialLong,
                                                        double finalLat, double finalLong){
        int earthRadiusMeters = 6371000;
        // Degree differences become radians. Since the sine-squared terms repeat every 360
        // degrees, a longitude jump across ±180 still gives the short distance.
        double latitudeDiffInRadian = Math.toRadians(finalLat - initialLat);
        double longitudeDiffInRadian = Math.toRadians(finalLong - initialLong);

        double equationPart =
                Math.sin(latitudeDiffInRadian / 2) * Math.sin(latitudeDiffInRadian / 2) +
                Math.sin(longitudeDiffInRadian / 2) * Math.sin(longitudeDiffInRadian / 2) *
                Math.cos(Math.toRadians(initialLat)) * Math.cos(Math.toRadians(finalLat));
        // This is the central angle in radians. Example: a 1 degree step in latitude gives about
        // 0.01745, which times the radius is roughly 111195 m.
        double equationValue = 2 * Math.atan2(Math.sqrt(equationPart), Math.sqrt(1 - equationPart));

        return earthRadiusMeters * equationValue;
    }
}
