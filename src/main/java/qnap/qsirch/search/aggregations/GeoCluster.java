/*
 * Declares the geocluster result as a multi-bucket aggregation whose buckets can be fetched all
 * together or by uuid key.
 */
package qnap.qsirch.search.aggregations;

import java.util.Collection;

import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;

/**
 * Interface for geocluster
 */
public interface GeoCluster extends MultiBucketsAggregation {
    Collection<Bucket> getBuckets();

    Bucket getBucketByKey(String uuid);

    interface Bucket extends MultiBucketsAggregation.Bucket {
    }
}
