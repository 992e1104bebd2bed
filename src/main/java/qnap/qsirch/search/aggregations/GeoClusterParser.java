/*
 * Parses the geocluster request body and turns it into an aggregator factory. The values-source
 * parser handles the keys it recognises, such as the geo field. factor, shard_size or shardSize,
 * show_cell and geohash are read here, and any other key is skipped. The factory creates a
 * GeoClusterAggregator for mapped fields and an empty result for unmapped ones. In both cases it
 * picks the geohash or point variant from the parsed flag.
 */
package qnap.qsirch.search.aggregations;

import java.io.IOException;

import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.mapper.FieldMapper;
import org.elasticsearch.search.SearchParseException;
import org.elasticsearch.search.aggregations.Aggregator;
import org.elasticsearch.search.aggregations.AggregatorFactory;
import org.elasticsearch.search.aggregations.InternalAggregation;
import org.elasticsearch.search.aggregations.NonCollectingAggregator;
import org.elasticsearch.search.aggregations.support.AggregationContext;
import org.elasticsearch.search.aggregations.support.ValuesSource;
import org.elasticsearch.search.aggregations.support.ValuesSourceAggregatorFactory;
import org.elasticsearch.search.aggregations.support.ValuesSourceConfig;
import org.elasticsearch.search.aggregations.support.ValuesSourceParser;
import org.elasticsearch.search.internal.SearchContext;

public class GeoClusterParser implements Aggregator.Parser {
    @Override
    public String type() {
        return InternalGeoCluster.TYPE.name();
    }

    @Override
    public AggregatorFactory parse(String aggregationName, XContentParser parser, SearchContext context) throws IOException {
        ValuesSourceParser vsParser = ValuesSourceParser.geoPoint(aggregationName, InternalGeoCluster.TYPE, context).build();

        XContentParser.Token token;
        String currentName = parser.currentName();

        // Defaults are factor 0, no cell output, no per-shard document cap (-1), and point
        // clustering rather than geohash.
        int factor = 0;
        boolean showCell = false;
        int shardSize = -1;
        boolean geohash = false;

        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                currentName = parser.currentName();
            }
            else if (vsParser.token(currentName, token, parser)) {
                continue;
            }
            else if (token == XContentParser.Token.VALUE_NUMBER) {
                if ("factor".equals(currentName)) {
                    factor = parser.intValue();
                }
                else if ("shard_size".equals(currentName) || "shardSize".equals(currentName)) {
                    shardSize = parser.intValue();
                }
            }
            else if (token == XContentParser.Token.VALUE_BOOLEAN) {
                if ("show_cell".equals(currentName)) {
                    showCell = parser.booleanValue();
                }
                else if("geohash".equals(currentName)) {
                    geohash = parser.booleanValue();
                }
            }
        }

        // Zero is allowed; only negative factors are rejected.
        if (factor < 0) {
            throw new SearchParseException(context, "value [" + factor + "] is not in range [0.0, 1.0]" + " in [" + aggregationName + "]");
        }

        // The _uid field data supplies the uuid that each point is keyed by, so parsing fails when
        // _uid has no mapping.
        FieldMapper<?> idFieldMapper = context.smartNameFieldMapper("_uid");
        if (idFieldMapper == null) {
            throw new SearchParseException(context, "failed to find mapping for [_id]");
        }

        IndexFieldData<?> idIndexFieldData = context.fieldData().getForField(idFieldMapper);
        GeoClusterFactory clusterFactory = new GeoClusterFactory(aggregationName, vsParser.config(), idIndexFieldData, shardSize, factor, showCell);
        // The geohash flag is set after construction and must be in place before create or
        // createUnmapped runs.
        clusterFactory.useGeohash(geohash);
        return clusterFactory;
    }

    /**
     * Holds the parsed settings and passes them unchanged to each aggregator it creates.
     */
    private static class GeoClusterFactory extends ValuesSourceAggregatorFactory<ValuesSource.GeoPoint> {

        private int factor;
        private boolean showCell;
        private int shardSize;

        private final IndexFieldData<?> idIndexFieldData;
        private boolean geohash;

        public GeoClusterFactory(String name, ValuesSourceConfig<ValuesSource.GeoPoint> config, IndexFieldData<?> idIndexFieldData, int shardSize, int factor, boolean showCell) {
            super(name, InternalGeoCluster.TYPE.name(), config);

            this.shardSize = shardSize;
            this.factor = factor;
            this.showCell = showCell;
            this.idIndexFieldData = idIndexFieldData;
        }

        public void useGeohash(boolean geohash) {
            this.geohash = geohash;
        }

        @Override
        protected Aggregator createUnmapped(AggregationContext aggregationContext, Aggregator parent) {
            // The empty result is built once and returned on every call, and it matches the
            // variant that create would have produced.
            final InternalAggregation aggregation = geohash ? new InternalGeoHashGrid(name, factor, showCell, null) : new InternalGeoCluster(name, factor, showCell, null);
            return new NonCollectingAggregator(name, aggregationContext, parent) {
                @Override
                public InternalAggregation buildEmptyAggregation() {
                    return aggregation;
                }
            };
        }

        @Override
        protected Aggregator create(ValuesSource.GeoPoint valuesSource, long expectedBucketsCount, AggregationContext aggregationContext, Aggregator parent) {
            // The argument order differs from the factory constructor: here shardSize comes before
            // factor.
            return new GeoClusterAggregator(name, factories, valuesSource, idIndexFieldData, aggregationContext, parent, shardSize, factor, showCell, geohash);
        }
    }
}
