/*
 * Stand-in for the ArcGIS Runtime SDK for Java, which no registry here serves: keeps the handler that
 * the runtime would call when a resource asks for credentials.
 */
package com.esri.arcgisruntime.security;

public final class AuthenticationManager {
    private static volatile AuthenticationChallengeHandler handler;

    private AuthenticationManager() {
    }

    public static void setAuthenticationChallengeHandler(AuthenticationChallengeHandler challengeHandler) {
        handler = challengeHandler;
    }

    public static AuthenticationChallengeHandler getAuthenticationChallengeHandler() {
        return handler;
    }
}
