/* Stand-in for the ArcGIS Runtime SDK for Java, which no registry here serves: a map with a spatial reference and a basemap. */
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.geometry.SpatialReference;

public class ArcGISMap {
    private final SpatialReference spatialReference;
    private Basemap basemap;

    public ArcGISMap(SpatialReference spatialReference) {
        this.spatialReference = spatialReference;
    }

    public Basemap getBasemap() {
        return basemap;
    }

    public void setBasemap(Basemap basemap) {
        this.basemap = basemap;
    }

    @Override
    public String toString() {
        return "Map (" + spatialReference + ") of " + basemap;
    }
}
