// Stand-in for com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession (AWS
// Cognito identity provider): a signed-in user's access token, made by CognitoUser. The token is an
// unsigned JWT whose claims name the user (sub, username, email, name) and the token (jti), so a
// backend stand-in can tell who calls.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

/**
 * This stub holds only the access token, unlike the SDK's session, which also has ID and refresh
 * tokens and a validity check.
 */
public class CognitoUserSession {
    private final Token accessToken;

    CognitoUserSession(String username, CognitoUserPool.Account account) {
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", account.sub);
        claims.addProperty("username", username);
        claims.addProperty("email", account.attributes.get("email"));
        claims.addProperty("name", account.attributes.get("name"));
        claims.addProperty("jti", UUID.randomUUID().toString());
        accessToken = new Token(base64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64(claims.toString()) + ".");
    }

    private static String base64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public Token getAccessToken() {
        return accessToken;
    }

    public static class Token {
        private final String jwtToken;

        Token(String jwtToken) {
            this.jwtToken = jwtToken;
        }

        public String getJwtToken() {
            return jwtToken;
        }
    }
}
