/*
 * Carries the geocluster result between each shard and the coordinating node. A shard instance
 * holds raw Nodes. reduce feeds the nodes of every shard result through a GeoPointReducer and
 * returns a fresh instance whose buckets are the resulting clusters. Rendering and bucket lookup
 * read buckets, which stays null until setBuckets is called, so both expect the reduced instance.
 */
package qnap.qsirch.search.aggregations;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.common.geo.GeoPoint;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentBuilderString;
import org.elasticsearch.search.aggregations.InternalAggregation;

/**
 * Geo cluster aggregation
 * <p/>
 * List<Node> is the result of aggregation before the reduce phase
 * List<Cluster> is the result after the reduce phase
 */
public class InternalGeoCluster extends InternalAggregation implements GeoCluster {

    public static final Type TYPE = new Type("geocluster");

    private int factor;
    private boolean showCell;
    private List<Node> nodes;

    /**
     * Names of the JSON fields written for each bucket's center and cell.
     */
    private interface Fields {
        XContentBuilderString CENTER = new XContentBuilderString("center");
        XContentBuilderString TOP_LEFT = new XContentBuilderString("top_left");
        XContentBuilderString BOTTOM_RIGHT = new XContentBuilderString("bottom_right");
        XContentBuilderString LAT = new XContentBuilderString("lat");
        XContentBuilderString LON = new XContentBuilderString("lon");
        XContentBuilderString GEO_CELL = new XContentBuilderString("geo_cell");
    }

    private List<Cluster> buckets;
    protected Map<String, Cluster> bucketMap;

    InternalGeoCluster() {}

    public InternalGeoCluster(String name, int factor, boolean showCell, List<Node> nodes) {
        super(name);
        this.factor = factor;
        this.showCell = showCell;
        this.nodes = nodes;
    }

    @Override
    public Type type() {
        return TYPE;
    }

    @Override
    public Collection<Bucket> getBuckets() {
        // Passing through Object lets the Cluster list be returned as a Bucket collection, because
        // Java generics do not allow a direct cast between the two list types.
        Object o = buckets;
        return (Collection<Bucket>) o;
    }

    @Override
    public Bucket getBucketByKey(String key) {
        // The key map is built on the first lookup and reused afterwards. It does not follow later
        // setBuckets calls, and when a key repeats, the map holds the last bucket with that key.
        if (bucketMap == null) {
            bucketMap = new HashMap<String, Cluster>(buckets.size());
            for (Cluster bucket : buckets) {
                bucketMap.put(bucket.getKey(), bucket);
            }
        }
        return bucketMap.get(key);
    }

    /**
     * Used by reduce at search node
     * @return List<Node>
     */
    public List<Node> getEntries() {
        if (nodes == null) {
            return Collections.emptyList();
        }
        return nodes;
    }

    /**
     * All shards' nodes go through one reducer, so a cluster can span shards; the merged result
     * carries no nodes.
     */
    public InternalGeoCluster reduce(ReduceContext reduceContext) {
        List<InternalAggregation> aggregations = reduceContext.aggregations();
        GeoPointReducer reducer = new GeoPointReducer(factor);

        for (InternalAggregation aggregation : aggregations) {
            InternalGeoCluster grid = (InternalGeoCluster) aggregation;
            // copy, since empty entries are not a LinkedList
            for(Iterator<Node> it = new LinkedList<Node>(grid.getEntries()).descendingIterator(); it.hasNext();) {
                reducer.add(it.next());
            }
        }
        InternalGeoCluster aggregation = new InternalGeoCluster(getName(), factor, showCell, null);
        aggregation.setBuckets(reducer.build());
        return aggregation;
    }

    public void readFrom(StreamInput in) throws IOException {

    }

    public void writeTo(StreamOutput out) throws IOException {

    }

    /**
     * Writes a buckets array. Each entry has key, doc_count and a center with lat and lon. When
     * show_cell is on, it also has a geo_cell with top_left and bottom_right corners.
     */
    public XContentBuilder doXContentBody(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startArray(CommonFields.BUCKETS);
        for (Cluster bucket : buckets) {
            toXContent(bucket, builder);
        }
        builder.endArray();
        return builder;
    }

    public int factor() {
        return factor;
    }

    public boolean showCell() {
        return showCell;
    }

    public void setBuckets(List<Cluster> buckets) {
        this.buckets = buckets;
    }

    private void toXContent(Cluster cluster, XContentBuilder builder) throws IOException {
        builder.startObject();
        builder.field(CommonFields.KEY, cluster.getKey());
        // The count comes from the cluster size, the same value that getDocCount returns.
        builder.field(CommonFields.DOC_COUNT, cluster.size());

        toXContent(cluster.center(), Fields.CENTER, builder);

        if (showCell) {
            addGeoCell(cluster, builder);
        }

        builder.endObject();
    }

    private void addGeoCell(Cluster cluster, XContentBuilder builder) throws IOException {
        builder.startObject(Fields.GEO_CELL);
        // The corners are copied into new GeoPoints before they are written, which leaves the
        // cluster's own points untouched.
        GeoPoint geohashCellTopLeft = new GeoPoint();
        GeoPoint geohashCellBottomRight = new GeoPoint();

        geohashCellTopLeft.reset(cluster.getTopLeft().lat(), cluster.getTopLeft().lon());
        geohashCellBottomRight.reset(cluster.getBottomRight().lat(), cluster.getBottomRight().lon());

        toXContent(geohashCellTopLeft, Fields.TOP_LEFT, builder);
        toXContent(geohashCellBottomRight, Fields.BOTTOM_RIGHT, builder);

        builder.endObject();
    }

    private static void toXContent(GeoPoint point, XContentBuilderString field, XContentBuilder builder) throws IOException {
        builder.startObject(field);
        builder.field(Fields.LAT, point.getLat());
        builder.field(Fields.LON, point.getLon());
        builder.endObject();
    }
}
