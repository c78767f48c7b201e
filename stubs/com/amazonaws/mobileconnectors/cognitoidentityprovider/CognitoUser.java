// Stand-in for com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser (AWS Cognito
// identity provider): one user of the in-memory pool in CognitoUserPool. Errors are the service's:
// UserNotFoundException for an unknown user, NotAuthorizedException for a wrong password or a user
// who is not signed in, CodeMismatchException for a wrong reset code. Handlers are called at once.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;

public class CognitoUser {
    private final String userId;

    CognitoUser(String userId) {
        this.userId = userId;
    }

    private CognitoUserPool.Account account() {
        return userId == null ? null : CognitoUserPool.accounts.get(userId);
    }

    public Runnable initiateUserAuthentication(AuthenticationDetails authenticationDetails,
                                               AuthenticationHandler handler, boolean runInBackground) {
        return () -> {
            CognitoUserPool.Account account = account();
            if (account == null) {
                handler.onFailure(new UserNotFoundException("User does not exist."));
            } else if (!account.password.equals(authenticationDetails.getPassword())) {
                handler.onFailure(new NotAuthorizedException("Incorrect username or password."));
            } else {
                account.session = new CognitoUserSession(userId, account);
                CognitoUserPool.currentUsername = userId;
                handler.onSuccess(account.session, null);
            }
        };
    }

    /** Refreshes a signed-in user's session (new access token); otherwise asks for sign-in details. */
    public void getSession(AuthenticationHandler handler) {
        CognitoUserPool.Account account = account();
        if (account == null || account.session == null) {
            // This stub passes a null continuation, unlike the SDK, which hands the handler a
            // continuation to carry on the sign-in with.
            handler.getAuthenticationDetails(null, userId);
        } else {
            // This stub makes a new token on every call, unlike the SDK, which returns the cached
            // session while its tokens are still valid.
            account.session = new CognitoUserSession(userId, account);
            handler.onSuccess(account.session, null);
        }
    }

    public void signOut() {
        CognitoUserPool.Account account = account();
        if (account != null) account.session = null;
    }

    public void changePassword(String oldUserPassword, String newUserPassword, GenericHandler handler) {
        CognitoUserPool.Account account = account();
        if (account == null || account.session == null) {
            handler.onFailure(new NotAuthorizedException("User is not authenticated."));
        } else if (!account.password.equals(oldUserPassword)) {
            handler.onFailure(new NotAuthorizedException("Incorrect username or password."));
        } else {
            account.password = newUserPassword;
            handler.onSuccess();
        }
    }

    public void confirmPassword(String verificationCode, String newPassword, ForgotPasswordHandler handler) {
        CognitoUserPool.Account account = account();
        if (account == null) {
            handler.onFailure(new UserNotFoundException("Username/client id combination not found."));
        } else if (account.resetCode == null || !account.resetCode.equals(verificationCode)) {
            handler.onFailure(new CodeMismatchException("Invalid verification code provided, please try again."));
        } else {
            account.password = newPassword;
            account.resetCode = null;
            handler.onSuccess();
        }
    }
}
