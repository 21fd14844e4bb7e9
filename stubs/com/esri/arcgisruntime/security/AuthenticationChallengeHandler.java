/* Stand-in for the ArcGIS Runtime SDK for Java, which no registry here serves: answers the runtime's challenges. */
package com.esri.arcgisruntime.security;

public interface AuthenticationChallengeHandler {
    AuthenticationChallengeResponse handleChallenge(AuthenticationChallenge challenge);
}
