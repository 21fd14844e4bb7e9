/* Stand-in for the ArcGIS Runtime SDK for Java, which no registry here serves: the answer to a challenge. */
package com.esri.arcgisruntime.security;

/**
 * Pairs an action with a credential, or with a throwable under CONTINUE_AFTER_ERROR; the unused
 * field stays null.
 */
public class AuthenticationChallengeResponse {
    public enum Action { CONTINUE_WITH_CREDENTIAL, CONTINUE_AFTER_ERROR }

    private final Action action;
    private final UserCredential credential;
    private final Throwable throwable;

    public AuthenticationChallengeResponse(Throwable throwable) {
        this(Action.CONTINUE_AFTER_ERROR, null, throwable);
    }

    public AuthenticationChallengeResponse(Action action, UserCredential credential) {
        this(action, credential, null);
    }

    private AuthenticationChallengeResponse(Action action, UserCredential credential, Throwable throwable) {
        this.action = action;
        this.credential = credential;
        this.throwable = throwable;
    }

    public Action getAction() {
        return action;
    }

    public UserCredential getCredential() {
        return credential;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
