// Stand-in for com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool (AWS Cognito
// identity provider): a user pool kept in memory for the whole process. Sign-up confirms the account
// at once; sign-in needs the right password; a signed-in user has a session whose access token is
// renewed on each refresh. No AWS service is reached.
// Hooks for tests and the cloud backend stand-in: addUser, startPasswordReset (for the backend's
// forgot-password call: makes the code the user would get by email) and resetCode (reads it).
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CognitoUserPool {

    static final class Account {
        final String sub = UUID.randomUUID().toString();
        volatile String password;
        final Map<String, String> attributes;
        volatile String resetCode;
        volatile CognitoUserSession session;

        Account(String password, Map<String, String> attributes) {
            this.password = password;
            this.attributes = attributes;
        }
    }

    static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** The user who signed in last, kept after sign-out as the pool's current user. */
    static volatile String currentUsername;

    /**
     * Every argument is ignored, so all pools share the one static account map.
     */
    public CognitoUserPool(Context context, String userPoolId, String clientId, String clientSecret,
                           ClientConfiguration clientConfiguration, Regions region) {
    }

    public void signUpInBackground(String userId, String password, CognitoUserAttributes userAttributes,
                                   Map<String, String> validationData, SignUpHandler signUpHandler) {
        // This stub runs on the caller's thread and calls the handler before returning, unlike the
        // SDK, which signs up on a background thread and calls back on the main looper.
        if (accounts.putIfAbsent(userId, new Account(password, new HashMap<>(userAttributes.attributes))) != null) {
            signUpHandler.onFailure(new UsernameExistsException("User already exists"));
        } else {
            signUpHandler.onSuccess(getUser(userId), true, null);
        }
    }

    public CognitoUser getUser(String userId) {
        return new CognitoUser(userId);
    }

    public CognitoUser getCurrentUser() {
        return new CognitoUser(currentUsername);
    }

    public static void addUser(String username, String password) {
        accounts.put(username, new Account(password, new HashMap<>()));
    }

    /** Makes and keeps a new six-digit reset code for the user; null when there is no such user. */
    public static String startPasswordReset(String username) {
        Account account = accounts.get(username);
        if (account == null) return null;
        account.resetCode = String.format("%06d", new SecureRandom().nextInt(1_000_000));
        return account.resetCode;
    }

    public static String resetCode(String username) {
        Account account = accounts.get(username);
        return account == null ? null : account.resetCode;
    }
}
