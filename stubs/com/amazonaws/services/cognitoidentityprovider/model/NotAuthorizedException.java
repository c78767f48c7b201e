// Stand-in for com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException (AWS Cognito identity provider).
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonServiceException;

public class NotAuthorizedException extends AmazonServiceException {
    public NotAuthorizedException(String message) {
        super(message);
        // The SDK's constructor leaves the error code unset; there it comes from the service
        // response.
        setErrorCode("NotAuthorizedException");
    }
}
