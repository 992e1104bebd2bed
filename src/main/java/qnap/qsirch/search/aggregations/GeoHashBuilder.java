/*
 * Buckets points by the long geohash that GeoUtils.encodeAsLong gives at the configured factor.
 * Each distinct hash gets one Cluster tagged with that hash.
 */
package qnap.qsirch.search.aggregations;

import java.util.Map;

import org.elasticsearch.common.collect.ImmutableList;
import org.elasticsearch.common.collect.Maps;
import org.elasticsearch.common.geo.GeoPoint;

public class GeoHashBuilder {

    private final int factor;
    private final Map<Long, Cluster> clusterMap = Maps.newHashMap();

    public GeoHashBuilder(int factor) {
        this.factor = factor;
    }

    public GeoHashBuilder add(String uuid, GeoPoint point) {
        long geohash = GeoUtils.encodeAsLong(point.lat(), point.lon(), factor);
        // A repeated hash adds one to the count and moves the center and key to the newest point,
        // while the box stays around the first one.
        if(clusterMap.containsKey(geohash)) {
            clusterMap.get(geohash).add(point);
            clusterMap.get(geohash).updateCenter(uuid, point);
        }
        else {
            Cluster cluster = new Cluster(uuid, point, factor);
            cluster.setGeoHash(geohash);
            clusterMap.put(geohash, cluster);
        }
        return this;
    }

    public ImmutableList<Cluster> build() {
        return ImmutableList.copyOf(clusterMap.values());
    }
}
