/* Stand-in for the ArcGIS Runtime SDK for Java, which no registry here serves: the runtime's request for credentials to a resource. */
package com.esri.arcgisruntime.security;

import com.esri.arcgisruntime.io.RemoteResource;

public class AuthenticationChallenge {
    private final RemoteResource remoteResource;

    public AuthenticationChallenge(RemoteResource remoteResource) {
        this.remoteResource = remoteResource;
    }

    public RemoteResource getRemoteResource() {
        return remoteResource;
    }
}
