// Stand-in for com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException (AWS Cognito identity provider).
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonServiceException;

public class CodeMismatchException extends AmazonServiceException {
    public CodeMismatchException(String message) {
        super(message);
        // The SDK's constructor leaves the error code unset; there it comes from the service
        // response.
        setErrorCode("CodeMismatchException");
    }
}
