/*
 * Collects geo points per shard for the geocluster aggregation. setNextReader must run before
 * collect for each segment; it loads the point values and the _uid values. collect then reads the
 * id and every point of a document. In geohash mode a GeoHashBuilder groups points right away and
 * returns them as an InternalGeoHashGrid. Otherwise each point is kept as a Node and sent
 * unclustered in an InternalGeoCluster for the reduce phase.
 */
package qnap.qsirch.search.aggregations;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.common.geo.GeoPoint;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.fielddata.MultiGeoPointValues;
import org.elasticsearch.index.fielddata.SortedBinaryDocValues;
import org.elasticsearch.index.mapper.Uid;
import org.elasticsearch.search.aggregations.Aggregator;
import org.elasticsearch.search.aggregations.AggregatorFactories;
import org.elasticsearch.search.aggregations.InternalAggregation;
import org.elasticsearch.search.aggregations.bucket.BucketsAggregator;
import org.elasticsearch.search.aggregations.support.AggregationContext;
import org.elasticsearch.search.aggregations.support.ValuesSource;

public class GeoClusterAggregator extends BucketsAggregator {

    private static final int INITIAL_CAPACITY = 50;
    private static final int MAX_GEOHASH_FACTOR = 3;

    private final ValuesSource.GeoPoint valuesSource;
    private final boolean showCell;
    private final int shardSize;
    private final int factor;

    private final IndexFieldData<?> idIndexFieldData;
    private SortedBinaryDocValues ids;
    private MultiGeoPointValues values;

    /**
     * Counts collected documents, not points, against shardSize.
     */
    private int docCount = 0;

    private boolean useGeohash;
    private GeoHashBuilder builder;
    private List<Node> nodes = new LinkedList<Node>();

    public GeoClusterAggregator(String name, AggregatorFactories factories, ValuesSource.GeoPoint valuesSource, IndexFieldData<?> idIndexFieldData,
                                AggregationContext aggregationContext, Aggregator parent, int shardSize, int factor, boolean showCell, boolean useGeohash) {

        super(name, BucketAggregationMode.PER_BUCKET, factories, INITIAL_CAPACITY, aggregationContext, parent);

        this.shardSize = shardSize;
        this.idIndexFieldData = idIndexFieldData;
        this.valuesSource = valuesSource;
        this.factor = factor;
        this.showCell = showCell;

        this.useGeohash = useGeohash;
        if(this.useGeohash) {
            // Geohash grouping is given a factor of at least 1.
            this.builder = new GeoHashBuilder(Math.max(1, factor));
        }
    }

    @Override
    public boolean shouldCollect() {
        return true;
    }

    @Override
    public void setNextReader(AtomicReaderContext reader) {
        values = valuesSource.geoPointValues();
        ids = idIndexFieldData.load(reader).getBytesValues();
    }

    @Override
    public void collect(int doc, long owningBucketOrdinal) throws IOException {
        assert owningBucketOrdinal == 0;

        // A shardSize of -1 disables the cap. With a cap of 2, the third and later documents are
        // skipped, and a cap of 0 skips every document.
        if (shardSize > -1 && docCount >= shardSize) {
            return;
        }
        docCount++;

        ids.setDocument(doc);
        values.setDocument(doc);

        String uuid = null;
        int valuesCount;

        // The _uid value holds type and id. Only the id part of the first value becomes the uuid,
        // which stays null when the document has no value.
        if (ids.count() > 0) {
            BytesRef[] bytesRefs = Uid.splitUidIntoTypeAndId(ids.valueAt(0));
            uuid = bytesRefs[1].utf8ToString();
        }
        valuesCount = values.count();

        for (int i = 0; i < valuesCount; i++) {
            // The point is kept after this call returns, so a copy is stored rather than the value
            // object from the reader.
            GeoPoint gp = GeoUtils.copy(values.valueAt(i));
            if(useGeohash) {
                builder.add(uuid, gp);
            }
            else {
                nodes.add(new Node(uuid, gp));
            }
        }
    }

    @Override
    public InternalAggregation buildAggregation(long owningBucketOrdinal) {
        if (useGeohash) {
            return new InternalGeoHashGrid(name, factor, showCell, builder.build());
        }
        // Without geohash, every collected point goes out as a separate node.
        return new InternalGeoCluster(name, factor, showCell, nodes);
    }

    @Override
    public InternalAggregation buildEmptyAggregation() {
        if (useGeohash) {
            return new InternalGeoHashGrid(name, factor, showCell, null);
        }
        return new InternalGeoCluster(name, factor, showCell, null);
    }
}
