/*
 * Represents one output bucket: a document count, a center point whose uuid serves as its key, an
 * optional geohash, and a square box around the first center that decides which later points it
 * accepts. Builders create a Cluster for each new area and then grow it through add, updateCenter
 * or merge. The box is fixed at construction and is not recomputed when the center moves.
 */
package qnap.qsirch.search.aggregations;

import org.elasticsearch.common.geo.GeoPoint;
import org.elasticsearch.common.text.StringText;
import org.elasticsearch.common.text.Text;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.InternalAggregations;

public class Cluster implements GeoCluster.Bucket {

    private int size;
    private GeoPoint center;
    private String uuid;

    private GeoPoint topLeft;
    private GeoPoint bottomRight;

    private int factor;
    private boolean normalized;
    private double left;
    private double right;

    private long geohash;

    protected InternalAggregations aggregations;

    /**
     * The box half-width comes from GeoUtils.getGridSize(factor) and applies to both latitude and
     * longitude. Factor 0 instead covers the whole globe, so every point falls inside. Longitude
     * edges past ±180 are wrapped and flagged normalized, while latitude is left as computed.
     * Example: center lon 179 with half-width 2 gives left 177 and right 181, which wraps to -179.
     */
    public Cluster(int size, String uuid, GeoPoint point, int factor) {
        double gridSize = GeoUtils.getGridSize(factor);
        this.factor = factor;
        this.size = size;
        this.center = point;
        this.uuid = uuid;
        if (factor == 0) {
            this.topLeft = new GeoPoint(90, -180);
            this.bottomRight = new GeoPoint(-90, 180);
        } else {
            this.topLeft = new GeoPoint(point.lat() + gridSize, point.lon() - gridSize);
            this.bottomRight = new GeoPoint(point.lat() - gridSize, point.lon() + gridSize);
        }
        left = topLeft.lon();
        right = bottomRight.lon();
        if (left < -180) {
            left += 360.0;
            normalized = true;
        }
        if (right > 180) {
            right -= 360.0;
            normalized = true;
        }
    }

    @Override
    public String getKey() {
        return uuid;
    }

    @Override
    public Text getKeyAsText() {
        return new StringText(getKey());
    }

    @Override
    public long getDocCount() {
        return size;
    }

    @Override
    public Aggregations getAggregations() {
        return aggregations;
    }

    public Cluster(String uuid, GeoPoint point, int factor) {
        this(1, uuid, point, factor);
    }

    public void updateCenter(String uuid, GeoPoint point) {
        this.center = point;
        this.uuid = uuid;
    }

    /**
     * Only the count changes; the point affects neither the center nor the box.
     */
    public void add(GeoPoint point) {
        size++;
    }

    /**
     * Planar distance in degrees, with no wrap at the antimeridian; center (0,0) to point (3,4)
     * gives 5.
     */
    public double distanceTo(GeoPoint point) {
        double px = point.lon() - center.lon();
        double py = point.lat() - center.lat();
        return Math.sqrt(px * px + py * py);
    }

    public boolean contains(GeoPoint point) {
        if (point.lat() > topLeft.lat() || point.lat() < bottomRight.lat()) {
            return false;
        }
        else if (normalized) {
            if (point.lon() < left && point.lon() > right) {
                return false;
            }
        }
        else if (point.lon() < left || point.lon() > right) {
            return false;
        }
        return true;
    }

    /**
     * Adds the other count into this instance and returns it; this cluster keeps its own center,
     * uuid, box and geohash.
     */
    public Cluster merge(Cluster that) {
        this.size += that.size();
        return this;
    }

    public GeoPoint getTopLeft() {
        return topLeft;
    }

    public GeoPoint getBottomRight() {
        return bottomRight;
    }

    public int size() {
        return size;
    }

    public GeoPoint center() {
        return center;
    }

    public String uuid() {
        return uuid;
    }

    public void setGeoHash(long geohash) {
        this.geohash = geohash;
    }

    public long geohash() {
        return geohash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        Cluster cluster = (Cluster) o;
        if (size != cluster.size)
            return false;
        if (!center.equals(cluster.center))
            return false;
        if (uuid != null ? !uuid.equals(cluster.uuid) : cluster.uuid != null)
            return false;

        return true;
    }

    @Override
    public String toString() {
        return String.format("%s (%d)", GeoUtils.toString(center), size);
    }
}
