/*
 * Registers the geocluster aggregation parser with Elasticsearch's aggregation module under the
 * plugin name geocluster-aggs, so requests can use the geocluster type.
 */
package qnap.qsirch.search.aggregations;

import org.elasticsearch.plugins.AbstractPlugin;
import org.elasticsearch.search.aggregations.AggregationModule;

public class GeoClusterPlugin extends AbstractPlugin {
    @Override
    public String name() {
        return "geocluster-aggs";
    }

    @Override
    public String description() {
        return "Aggregation for clustering geo-points";
    }

    public void onModule(AggregationModule module) {
        module.addAggregatorParser(GeoClusterParser.class);
    }
}
