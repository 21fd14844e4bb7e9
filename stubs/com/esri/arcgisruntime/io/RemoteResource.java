/* Stand-in for the ArcGIS Runtime SDK for Java, which no registry here serves: a resource on a server. */
package com.esri.arcgisruntime.io;

public interface RemoteResource {
    String getUri();
}
