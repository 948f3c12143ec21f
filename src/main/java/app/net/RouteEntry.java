/*
 * Immutable record of a route: a source and target endpoint, a buffer size, a network value and a
 * label, stored as given without checks.
 */
package app.net;

import endpoint.Endpoint;

/** Holds two endpoints, two integer values and a label. */
public final class RouteEntry implements Selector {
    public final Endpoint from;
    public final Endpoint to;
    public final int bufferSize;
    public final int networkValue;
    public final String label;

    public RouteEntry(Endpoint from, Endpoint to, int bufferSize, int networkValue, String label) {
        this.from = from;
        this.to = to;
        this.bufferSize = bufferSize;
        this.networkValue = networkValue;
        this.label = label;
    }
}
