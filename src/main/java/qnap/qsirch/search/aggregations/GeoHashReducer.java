/*
 * Combines shard results by geohash. The first cluster seen for a hash is kept, and later ones add
 * their counts into it. That cluster keeps its own center and uuid and is modified in place.
 */
package qnap.qsirch.search.aggregations;

import java.util.List;
import java.util.Map;

import org.elasticsearch.common.collect.Lists;
import org.elasticsearch.common.collect.Maps;

/**
 * Helper class to reduce List<Cluster> by merging entries with same geohash
 */
public class GeoHashReducer {

    private Map<Long, Cluster> map = Maps.newHashMap();

    public void add(List<Cluster> clusters) {
        for(Cluster cluster : clusters) {
            long geohash = cluster.geohash();
            if(map.containsKey(geohash)) {
                map.put(geohash, map.get(geohash).merge(cluster));
            }
            else {
                map.put(geohash, cluster);
            }
        }
    }

    public List<Cluster> build() {
        return Lists.newArrayList(map.values());
    }
}
