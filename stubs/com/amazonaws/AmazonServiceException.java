// Stand-in for com.amazonaws.AmazonServiceException (AWS SDK for Android core): an error answered by
// an AWS service, with its error code and message.
package com.amazonaws;

/**
 * This stub extends RuntimeException directly, unlike the SDK's class, which extends
 * AmazonClientException.
 */
public class AmazonServiceException extends RuntimeException {
    private final String errorMessage;
    private String errorCode;

    public AmazonServiceException(String errorMessage) {
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
