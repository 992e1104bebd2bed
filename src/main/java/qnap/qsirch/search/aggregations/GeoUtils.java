/*
 * Helpers for the geo clusters: the half-side of a square cell from a zoom-like factor, fresh
 * copies of points, and geohashes in long form together with the corners of their cells.
 * decodeCell reads the precision from the low 4 bits of the long that encodeAsLong returns, so it
 * only accepts longs in that form.
 */
package qnap.qsirch.search.aggregations;

import org.elasticsearch.common.geo.GeoHashUtils;
import org.elasticsearch.common.geo.GeoPoint;

/**
 * Geo helpers for the clusters: cell sizes, copies of points, and geohashes with their cells.
 */
public class GeoUtils {

    /**
     * Half the side, in degrees, of a cluster's square cell: the whole globe at factor 0, halved
     * with each step of factor, like a map zoom level.
     */
    public static double getGridSize(int factor) {
        // Each step of factor halves the cell, so factor 0 gives 180, which spans the whole globe,
        // and factor 3 gives 180 / 8 = 22.5, a cell 45 degrees wide.
        return 180.0 / Math.pow(2, factor);
    }

    public static String toString(GeoPoint point) {
        return point.toString();
    }

    /**
     * A new point with the same lat and lon, since the field data's point does not outlive the call.
     */
    public static GeoPoint copy(GeoPoint point) {
        return new GeoPoint(point.lat(), point.lon());
    }

    /**
     * The geohash as a long, precision 1 to 12 in its low 4 bits.
     */
    public static long encodeAsLong(double lat, double lon, int precision) {
        return GeoHashUtils.encodeAsLong(lat, lon, precision);
    }

    /**
     * Resets the two points to the north-west and south-east corners of the geohash's cell. Each
     * character holds 5 bits, alternating longitude and latitude, longitude first.
     */
    public static void decodeCell(long geohash, GeoPoint topLeft, GeoPoint bottomRight) {
        GeoPoint center = GeoHashUtils.decode(geohash);
        // Every character holds 5 bits, so precision 1 gives 5 bits and precision 2 gives 10.
        int bits = 5 * (int) (geohash & 15);
        // Longitude takes the odd bit when the count is odd: 5 bits give longitude (5 + 1) / 2 = 3
        // bits and latitude 2, so the half-width is 180 / 8 = 22.5 and the half-height is 90 / 4 =
        // 22.5. 10 bits give 5 and 5, so 5.625 and 2.8125.
        double halfWidth = 180.0 / Math.pow(2, (bits + 1) / 2);
        double halfHeight = 90.0 / Math.pow(2, bits / 2);
        // The caller's points are overwritten in place, so the caller owns them and can reuse the
        // same pair from one call to the next.
        topLeft.reset(center.lat() + halfHeight, center.lon() - halfWidth);
        bottomRight.reset(center.lat() - halfHeight, center.lon() + halfWidth);
    }
}
