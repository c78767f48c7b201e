// Stand-in for com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException (AWS Cognito identity provider).
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonServiceException;

public class LimitExceededException extends AmazonServiceException {
    public LimitExceededException(String message) {
        super(message);
        // The SDK's constructor leaves the error code unset; there it comes from the service
        // response.
        setErrorCode("LimitExceededException");
    }
}
