// Stand-in for com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession (AWS
// Cognito identity provider): a signed-in user's access token, made by CognitoUserPool.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import java.util.UUID;

public class CognitoUserSession {
    private final Token accessToken = new Token("access-" + UUID.randomUUID());

    CognitoUserSession() {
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
