/*
 * Groups points into Clusters one at a time. Each point joins the nearest existing cluster whose
 * box contains it, or else starts a new cluster centered on itself, so the result depends on
 * insertion order.
 */
package qnap.qsirch.search.aggregations;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.common.collect.ImmutableList;
import org.elasticsearch.common.geo.GeoPoint;

public class ClusterBuilder {

    private final int factor;
    private final List<Cluster> clusters = new ArrayList<Cluster>();

    public ClusterBuilder(int factor) {
        this.factor = factor;
    }

    public ClusterBuilder add(String uuid, GeoPoint point) {

        int clusterIndex = -1;
        double min_distance = Double.POSITIVE_INFINITY;
        double distance = 0;

        for (int i = 0; i < clusters.size(); i++) {
            if (clusters.get(i).contains(point)) {
                distance = clusters.get(i).distanceTo(point);
                // The strict comparison keeps the earlier cluster on a distance tie.
                if (distance < min_distance) {
                    min_distance = distance;
                    clusterIndex = i;
                }
            }
        }

        // When no box contains the point, it becomes a new center with count 1.
        if (clusterIndex == -1) {
            clusters.add(new Cluster(uuid, point, factor));
        }
        else {
            clusters.get(clusterIndex).add(point);
        }
        return this;
    }

    public ImmutableList<Cluster> build() {
        return ImmutableList.copyOf(clusters);
    }
}
