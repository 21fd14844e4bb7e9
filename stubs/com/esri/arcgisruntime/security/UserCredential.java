/* Stand-in for the ArcGIS Runtime SDK for Java, which no registry here serves: a credential made from a token. */
package com.esri.arcgisruntime.security;

import com.esri.arcgisruntime.internal.security.Token;

public class UserCredential {
    private Token token;
    private String username;
    private String password;

    private UserCredential(Token token) {
        this.token = token;
    }

    public static UserCredential createFromToken(String token, String referer) {
        return new UserCredential(new Token(token, 0L, false));
    }

    public Token getToken() {
        return token;
    }

    public void setToken(Token token) {
        this.token = token;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
