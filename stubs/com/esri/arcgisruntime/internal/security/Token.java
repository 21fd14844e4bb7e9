/* Stand-in for the ArcGIS Runtime SDK for Java, which no registry here serves: an access token and its expiry in milliseconds. */
package com.esri.arcgisruntime.internal.security;

public class Token {
    private final String accessToken;
    private final long expiration;

    public Token(String accessToken, long expiration, boolean ssl) {
        this.accessToken = accessToken;
        this.expiration = expiration;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiration() {
        return expiration;
    }
}
