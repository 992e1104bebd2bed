/*
 * Checks, without a node, the rules the jobs rely on. These are Cluster's inclusive, wrapping
 * containment; ClusterBuilder's choice of the nearest containing cluster; GeoHashReducer's merging
 * of per-shard geohash clusters; and the cell corners that GeoUtils.decodeCell returns.
 */
package qnap.qsirch.search.aggregations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.elasticsearch.common.geo.GeoPoint;
import org.junit.Test;

/**
 * The rules that the jobs rest on.
 */
public class GeoClusterRulesTest {

    @Test
    public void clusterContains() {
        // Factor 3: the cell reaches 22.5 degrees from the center.
        Cluster plain = new Cluster("a", new GeoPoint(10, 10), 3);
        // The exact corner (32.5, -12.5) counts as inside, so the bounds are inclusive.
        assertTrue(plain.contains(new GeoPoint(32.5, -12.5)));
        assertFalse(plain.contains(new GeoPoint(33, 10)));
        assertFalse(plain.contains(new GeoPoint(10, 33)));
        // Cells that cross the antimeridian, on its east and its west side.
        for (double lon : new double[] { 179, -179 }) {
            Cluster crossing = new Cluster("a", new GeoPoint(0, lon), 3);
            assertTrue(crossing.contains(new GeoPoint(0, 170)));
            assertTrue(crossing.contains(new GeoPoint(0, -170)));
            assertFalse(crossing.contains(new GeoPoint(0, 0)));
        }
        // At factor 0 the half-side is 180, so the cell covers the globe, even the corner farthest
        // from the center.
        assertTrue(new Cluster("a", new GeoPoint(80, -170), 0).contains(new GeoPoint(-90, 180)));
    }

    @Test
    public void clusterBuilderJoinsTheNearestContainingCluster() {
        ClusterBuilder builder = new ClusterBuilder(3);
        // At factor 3, a's cell spans longitudes -22.5 to 22.5 and b's spans 7.5 to 52.5.
        builder.add("a", new GeoPoint(0, 0)).add("b", new GeoPoint(0, 30));
        // In both cells, nearer to b.
        builder.add("c", new GeoPoint(0, 20));
        // In both cells, as near to each: the earlier, a, wins.
        builder.add("d", new GeoPoint(0, 15));
        List<Cluster> clusters = builder.build();
        // build returns the clusters in the order they started, and each one ends up with two
        // documents.
        assertEquals(2, clusters.size());
        assertEquals("a", clusters.get(0).getKey());
        assertEquals(2, clusters.get(0).getDocCount());
        assertEquals(2, clusters.get(1).getDocCount());
    }

    @Test
    public void geoHashReducerMergesCellsOfTheSameGeohash() {
        GeoHashReducer reducer = new GeoHashReducer();
        // Two builders stand in for two shards. All three points lie in the same precision-1 cell,
        // from 0 to 45 in both lat and lon.
        reducer.add(new GeoHashBuilder(1).add("a", new GeoPoint(10, 10)).build());
        reducer.add(new GeoHashBuilder(1).add("b", new GeoPoint(20, 20)).add("c", new GeoPoint(30, 30)).build());
        List<Cluster> clusters = reducer.build();
        assertEquals(1, clusters.size());
        // The merged cluster keeps the key and the center of the first result added.
        assertEquals("a", clusters.get(0).getKey());
        assertEquals(new GeoPoint(10, 10), clusters.get(0).center());
        assertEquals(3, clusters.get(0).getDocCount());
    }

    @Test
    public void decodeCellGivesTheCellOfTheGeohash() {
        GeoPoint topLeft = new GeoPoint();
        GeoPoint bottomRight = new GeoPoint();
        // Precision 1 splits 3 bits of longitude and 2 of latitude, precision 2 5 and 5.
        GeoUtils.decodeCell(GeoUtils.encodeAsLong(10, 10, 1), topLeft, bottomRight);
        assertEquals(new GeoPoint(45, 0), topLeft);
        assertEquals(new GeoPoint(0, 45), bottomRight);
        GeoUtils.decodeCell(GeoUtils.encodeAsLong(10, 10, 2), topLeft, bottomRight);
        assertEquals(new GeoPoint(11.25, 0), topLeft);
        assertEquals(new GeoPoint(5.625, 11.25), bottomRight);
        // At every precision from 1 to 12, the cell encloses the point on both axes, with the
        // bounds inclusive.
        for (int precision = 1; precision <= 12; precision++) {
            GeoUtils.decodeCell(GeoUtils.encodeAsLong(-33.9, 151.2, precision), topLeft, bottomRight);
            assertTrue(topLeft.lat() >= -33.9 && -33.9 >= bottomRight.lat());
            assertTrue(topLeft.lon() <= 151.2 && 151.2 <= bottomRight.lon());
        }
    }
}
