/* Stand-in for the ArcGIS Runtime SDK for Java, which no registry here serves: a basemap of one layer. */
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.layers.ArcGISTiledLayer;

public class Basemap {
    private final ArcGISTiledLayer baseLayer;

    public Basemap(ArcGISTiledLayer baseLayer) {
        this.baseLayer = baseLayer;
    }

    @Override
    public String toString() {
        return baseLayer.getUri();
    }
}
