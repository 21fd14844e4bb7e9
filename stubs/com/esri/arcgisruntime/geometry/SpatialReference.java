/* Stand-in for the ArcGIS Runtime SDK for Java, which no registry here serves: a spatial reference by its well-known ID. */
package com.esri.arcgisruntime.geometry;

public final class SpatialReference {
    private final int wkid;

    private SpatialReference(int wkid) {
        this.wkid = wkid;
    }

    public static SpatialReference create(int wkid) {
        return new SpatialReference(wkid);
    }

    @Override
    public String toString() {
        return "WKID " + wkid;
    }
}
