/*
 * Runs the geocluster aggregation end to end on one in-process node that all the tests share.
 * Class setup clears the home directory, starts the node, creates the two-shard "places" index and
 * fills it with three points. It also adds one document without a location to "notes", and
 * refreshes both indices before any test runs. Each test sends a body through search, which nests
 * it under the aggregation name "geo". buckets turns the JSON answer into a string sorted by key,
 * so each assertion compares the whole result whatever order the buckets come in. No test writes
 * any data, so the tests can run in any order.
 */
package qnap.qsirch.search.aggregations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.elasticsearch.action.admin.cluster.node.info.PluginInfo;
import org.elasticsearch.action.search.SearchPhaseExecutionException;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.io.FileSystemUtils;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.xcontent.json.JsonXContent;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs, each through one local node of Elasticsearch that loads the plug-in from es-plugin.properties.
 * The index has two shards: the ids route a and c to shard 0 and b to shard 1, so each reduce merges both.
 */
public class GeoClusterJobsTest {

    private static Node node;
    private static Client client;

    @BeforeClass
    public static void startNode() {
        // Starting from an empty directory means the create below never meets a "places" index
        // kept from an earlier run.
        FileSystemUtils.deleteRecursively(new File("target/es-test"));
        // A local node with HTTP and multicast turned off talks only within this JVM and never
        // joins another cluster on the network.
        node = NodeBuilder.nodeBuilder().local(true).clusterName("geocluster-test").settings(ImmutableSettings.settingsBuilder()
                .put("path.home", "target/es-test").put("http.enabled", false)
                .put("discovery.zen.ping.multicast.enabled", false)).node();
        client = node.client();
        // With zero replicas, the single node holds every shard. The geo_point mapping is what
        // lets the three input forms below parse as points.
        client.admin().indices().prepareCreate("places")
                .setSettings(ImmutableSettings.settingsBuilder().put("number_of_shards", 2).put("number_of_replicas", 0))
                .addMapping("place", "location", "type=geo_point").get();
        // The same type of point comes in three forms: an object, a "lat,lon" string and an array.
        // Because the array's two values are equal, its order does not matter.
        client.prepareBulk()
                .add(client.prepareIndex("places", "place", "a").setSource("{\"location\":{\"lat\":10,\"lon\":10}}"))
                .add(client.prepareIndex("places", "place", "b").setSource("{\"location\":\"10.5,10.5\"}"))
                .add(client.prepareIndex("places", "place", "c").setSource("{\"location\":[-40,-40]}"))
                .add(client.prepareIndex("notes", "note", "x").setSource("{\"text\":\"no location\"}")).get();
        // The refresh makes the bulk writes visible to search. Without it, the aggregations could
        // see no documents at all.
        client.admin().indices().prepareRefresh("places", "notes").get();
    }

    @AfterClass
    public static void stopNode() {
        node.close();
    }

    private static SearchResponse search(String request) {
        // COUNT returns no hits, only the aggregations, and the search touches only "places".
        return client.prepareSearch("places").setSearchType(SearchType.COUNT)
                .setSource("{\"aggs\":{\"geo\":{\"geocluster\":" + request + "}}}").get();
    }

    /**
     * The buckets of the JSON answer, by key.
     */
    @SuppressWarnings("unchecked")
    private static String buckets(String request) throws IOException {
        Map<String, Object> answer = JsonXContent.jsonXContent.createParser(search(request).toString()).mapOrdered();
        Map<Object, Object> buckets = new TreeMap<Object, Object>();
        for (Map<String, Object> bucket : (List<Map<String, Object>>) ((Map<String, Object>) ((Map<String, Object>) answer.get("aggregations")).get("geo")).get("buckets")) {
            // Removing "key" leaves the bucket's other fields as the value. The TreeMap sorts the
            // keys, so "a" always prints before "c". Two buckets with the same key would keep only
            // the last one.
            buckets.put(bucket.remove("key"), bucket);
        }
        return buckets.toString();
    }

    @Test
    public void loadsThePlugin() {
        boolean listed = false;
        // The node is alone in the cluster, so index 0 is this node.
        for (PluginInfo info : client.admin().cluster().prepareNodesInfo().setPlugins(true).get().getNodes()[0].getPlugins().getInfos()) {
            // The flag is OR-ed across every plugin, so the position of the plugin in the list
            // does not matter.
            listed |= "geocluster-aggs".equals(info.getName());
        }
        assertTrue(listed);
    }

    /**
     * The expected centers show that a cluster keeps the point that started it, not the mean of
     * its points.
     */
    @Test
    public void clustersPoints() throws IOException {
        // Factor 3 gives cells of 45 degrees: a and b share one, started by a.
        assertEquals("{a={doc_count=2, center={lat=10.0, lon=10.0}}, c={doc_count=1, center={lat=-40.0, lon=-40.0}}}",
                buckets("{\"field\":\"location\",\"factor\":3}"));
        // Shard 0 ships its points last first, so c starts the only cluster of factor 0.
        assertEquals("{c={doc_count=3, center={lat=-40.0, lon=-40.0}}}", buckets("{\"field\":\"location\",\"factor\":0}"));
    }

    @Test
    public void showsTheCells() throws IOException {
        // Each cell is its center plus or minus 22.5: for a, 10 + 22.5 = 32.5 and 10 - 22.5 =
        // -12.5; for c, -40 + 22.5 = -17.5 and -40 - 22.5 = -62.5.
        assertEquals("{a={doc_count=2, center={lat=10.0, lon=10.0}, geo_cell={top_left={lat=32.5, lon=-12.5}, bottom_right={lat=-12.5, lon=32.5}}}, "
                + "c={doc_count=1, center={lat=-40.0, lon=-40.0}, geo_cell={top_left={lat=-17.5, lon=-62.5}, bottom_right={lat=-62.5, lon=-17.5}}}}",
                buckets("{\"field\":\"location\",\"factor\":3,\"show_cell\":true}"));
        // In geohash mode the cells are the 45-degree geohash cells from decodeCell, not boxes
        // around the centers. The center is still the first point.
        assertEquals("{a={doc_count=2, center={lat=10.0, lon=10.0}, geo_cell={top_left={lat=45.0, lon=0.0}, bottom_right={lat=0.0, lon=45.0}}}, "
                + "c={doc_count=1, center={lat=-40.0, lon=-40.0}, geo_cell={top_left={lat=0.0, lon=-45.0}, bottom_right={lat=-45.0, lon=0.0}}}}",
                buckets("{\"field\":\"location\",\"factor\":1,\"geohash\":true,\"show_cell\":true}"));
    }

    @Test
    public void clustersByGeohash() throws IOException {
        // Factor 0 is precision 1: a and b, on two shards, share the cell "s".
        assertEquals("{a={doc_count=2, center={lat=10.0, lon=10.0}}, c={doc_count=1, center={lat=-40.0, lon=-40.0}}}",
                buckets("{\"field\":\"location\",\"factor\":0,\"geohash\":true}"));
        // The index "notes" has no location field; its shard answers an empty grid, which the reduce merges.
        GeoCluster geo = client.prepareSearch("places", "notes").setSearchType(SearchType.COUNT)
                .setSource("{\"aggs\":{\"geo\":{\"geocluster\":{\"field\":\"location\",\"geohash\":true}}}}").get().getAggregations().get("geo");
        // a's count covers b, which sits on the other shard, and "notes" adds no bucket.
        assertEquals(2, geo.getBucketByKey("a").getDocCount());
        assertEquals(2, geo.getBuckets().size());
    }

    @Test
    public void capsTheDocumentsPerShard() throws IOException {
        // Shard 0 takes a and drops c.
        assertEquals("{a={doc_count=2, center={lat=10.0, lon=10.0}}}", buckets("{\"field\":\"location\",\"shard_size\":1}"));
    }

    @Test
    public void refusesANegativeFactorAndIgnoresUnknownNames() throws IOException {
        // The bad factor surfaces as a search-phase failure. The message is passed to assertTrue
        // so that it is shown if the assertion fails.
        try {
            search("{\"field\":\"location\",\"factor\":-1}");
            fail();
        } catch (SearchPhaseExecutionException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("value [-1] is not in range [0.0, 1.0] in [geo]"));
        }
        // The answer matches the factor-0 answer and has no geo_cell. So the quoted "3" and "yes"
        // behave as if they were absent, and the unknown "colour" raises no error.
        assertEquals("{c={doc_count=3, center={lat=-40.0, lon=-40.0}}}",
                buckets("{\"field\":\"location\",\"factor\":\"3\",\"colour\":1,\"show_cell\":\"yes\"}"));
    }

    @Test
    public void answersNoBucketsForAnUnmappedField() throws IOException {
        // A field with no mapping yields an empty bucket list rather than a failure.
        assertEquals("{}", buckets("{\"field\":\"nowhere\"}"));
    }

    @Test
    public void readsTheResultFromJava() {
        // This reads the same result through the Java API instead of JSON. The aggregation named
        // "geo" comes back as a GeoCluster.
        GeoCluster geo = search("{\"field\":\"location\",\"factor\":3}").getAggregations().get("geo");
        assertEquals(2, geo.getBuckets().size());
        assertEquals(2, geo.getBucketByKey("a").getDocCount());
        assertEquals("c", geo.getBucketByKey("c").getKeyAsText().string());
    }
}
