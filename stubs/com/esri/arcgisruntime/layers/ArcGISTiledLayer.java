/* Stand-in for the ArcGIS Runtime SDK for Java, which no registry here serves: a tiled layer that keeps its service URL and fetches nothing. */
package com.esri.arcgisruntime.layers;

public class ArcGISTiledLayer {
    private final String uri;

    public ArcGISTiledLayer(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
