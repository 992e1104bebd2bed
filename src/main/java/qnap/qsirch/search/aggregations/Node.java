/*
 * Pairs an identifier string with a geographic point, both set once at construction and exposed
 * only through getters.
 */
package qnap.qsirch.search.aggregations;

import org.elasticsearch.common.geo.GeoPoint;

class Node
{
    private String uuid = null;
    private GeoPoint gpPoint = null;

    public Node(String uuid, GeoPoint gpPoint)
    {
        this.uuid = uuid;
        this.gpPoint = gpPoint;
    }

    public String getUUID()
    {
        return this.uuid;
    }

    public GeoPoint getPoint()
    {
        return this.gpPoint;
    }
}
