/*
 * Holds a named list of geo clusters as a search aggregation result, merges results from several
 * sources, and renders them as JSON-like content. In reduce, the entries of every incoming grid
 * are fed into a GeoHashReducer, and the list it builds becomes a new grid that keeps this
 * instance's factor and showCell. When rendering, each cluster becomes an object with its key,
 * document count and center. If showCell is set, the object also gets the corners of the cluster's
 * geohash cell. Lookups by key go through a map that is built on first use.
 */
package qnap.qsirch.search.aggregations;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.common.collect.ImmutableList;
import org.elasticsearch.common.geo.GeoPoint;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentBuilderString;
import org.elasticsearch.search.aggregations.InternalAggregation;

public class InternalGeoHashGrid
    extends InternalAggregation
    implements GeoCluster
{
    /**
     * Type name under which this aggregation is identified.
     */
    public static final InternalAggregation.Type TYPE = new InternalAggregation.Type("geocluster");
    /**
     * Passed unchanged into the grid produced by reduce.
     */
    private int factor;
    /**
     * When true, each rendered cluster also gets a geo_cell object.
     */
    private boolean showCell;
    private List<Cluster> buckets;
    /**
     * Index of buckets by key, built from the list on the first getBucketByKey call and reused
     * afterwards.
     */
    protected Map<String, Cluster> bucketMap;

    InternalGeoHashGrid()
    {
    }

    public InternalGeoHashGrid(String name, int factor, boolean showCell, List<Cluster> entries)
    {
        super(name);
        this.factor = factor;
        this.showCell = showCell;
        this.buckets = entries;
    }

    public InternalAggregation.Type type()
    {
        return TYPE;
    }

    public Collection<GeoCluster.Bucket> getBuckets()
    {
        // Raw cast returns the same list typed as interface buckets, without copying.
        return (Collection) this.buckets;
    }

    public GeoCluster.Bucket getBucketByKey(String key)
    {
        // If two clusters share a key, the later one wins in the map; an unknown key returns null.
        if (this.bucketMap == null) {
            this.bucketMap = new HashMap<String, Cluster>(this.buckets.size());
            for (Cluster bucket : this.buckets) {
                this.bucketMap.put(bucket.getKey(), bucket);
            }
        }
        return this.bucketMap.get(key);
    }

    public List<Cluster> getEntries()
    {
        // A grid without a list yields an empty list instead of null, so reduce can add it safely.
        if (this.buckets == null) {
            return Collections.emptyList();
        }
        // Copying means callers cannot change this grid's list through the result.
        return ImmutableList.copyOf(this.buckets);
    }

    /**
     * Every aggregation in the context must be an InternalGeoHashGrid, or the cast throws
     * ClassCastException; the other grids' factor and showCell are ignored.
     */
    public InternalGeoHashGrid reduce(ReduceContext reduceContext)
    {
        List<InternalAggregation> aggregations = reduceContext.aggregations();

        GeoHashReducer reducer = new GeoHashReducer();
        for (InternalAggregation aggregation : aggregations) {
            InternalGeoHashGrid grid = (InternalGeoHashGrid) aggregation;
            reducer.add(grid.getEntries());
        }
        return new InternalGeoHashGrid(getName(), this.factor, this.showCell, reducer.build());
    }

    public void readFrom(StreamInput in)
        throws IOException
    {
    }

    public void writeTo(StreamOutput out)
        throws IOException
    {
    }

    public XContentBuilder doXContentBody(XContentBuilder builder, ToXContent.Params params)
        throws IOException
    {
        builder.startArray(InternalAggregation.CommonFields.BUCKETS);
        for (Cluster bucket : this.buckets) {
            toXContent(bucket, builder);
        }
        builder.endArray();
        return builder;
    }

    public int factor()
    {
        return this.factor;
    }

    public boolean showCell()
    {
        return this.showCell;
    }

    public void setBuckets(List<Cluster> buckets)
    {
        this.buckets = buckets;
    }

    private static interface Fields
    {
        public static final XContentBuilderString CENTER = new XContentBuilderString("center");
        public static final XContentBuilderString TOP_LEFT = new XContentBuilderString("top_left");
        public static final XContentBuilderString BOTTOM_RIGHT = new XContentBuilderString("bottom_right");
        public static final XContentBuilderString LAT = new XContentBuilderString("lat");
        public static final XContentBuilderString LON = new XContentBuilderString("lon");
        public static final XContentBuilderString GEO_CELL = new XContentBuilderString("geo_cell");
    }

    /**
     * Writes one object per cluster; for example, a cluster whose size() is 3 gets doc_count 3
     * next to its key and center.
     */
    private void toXContent(Cluster cluster, XContentBuilder builder)
        throws IOException
    {
        builder.startObject();
        builder.field(InternalAggregation.CommonFields.KEY, cluster.getKey());
        builder.field(InternalAggregation.CommonFields.DOC_COUNT, cluster.size());
        toXContent(cluster.center(), Fields.CENTER, builder);
        if (this.showCell) {
            addGeoCell(cluster, builder);
        }
        builder.endObject();
    }

    /**
     * Decodes the cluster's geohash into two fresh points and writes them as the cell's top_left
     * and bottom_right corners.
     */
    private void addGeoCell(Cluster cluster, XContentBuilder builder)
        throws IOException
    {
        builder.startObject(Fields.GEO_CELL);
        GeoPoint geohashCellTopLeft = new GeoPoint();
        GeoPoint geohashCellBottomRight = new GeoPoint();
        GeoUtils.decodeCell(cluster.geohash(), geohashCellTopLeft, geohashCellBottomRight);
        toXContent(geohashCellTopLeft, Fields.TOP_LEFT, builder);
        toXContent(geohashCellBottomRight, Fields.BOTTOM_RIGHT, builder);
        builder.endObject();
    }

    /**
     * Writes a named object holding the point's lat and lon fields.
     */
    private static void toXContent(GeoPoint point, XContentBuilderString field, XContentBuilder builder)
        throws IOException
    {
        builder.startObject(field);
        builder.field(Fields.LAT, point.getLat());
        builder.field(Fields.LON, point.getLon());
        builder.endObject();
    }
}
