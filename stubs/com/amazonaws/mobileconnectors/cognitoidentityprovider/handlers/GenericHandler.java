// Stand-in for com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler
// (AWS Cognito identity provider).
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

public interface GenericHandler {
    void onSuccess();

    void onFailure(Exception exception);
}
