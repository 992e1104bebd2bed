package qnap.qsirch.search.aggregations;

import java.util.List;

/**
 * Helper class to reduce a list of geopoints to geoclusters
 */
public class GeoPointReducer {

    /**
     * Clusters node points with the same greedy nearest-cell rule as ClusterBuilder, at the
     * request's factor.
     */
    private ClusterBuilder builder;

    public GeoPointReducer(int factor) {
         builder = new ClusterBuilder(factor);
    }

    public void add(Node node) {
        this.builder.add(node.getUUID(), node.getPoint());
    }

    public List<Cluster> build() {
        return builder.build();
    }
}
