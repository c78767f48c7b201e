// Stand-in for com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation (AWS Cognito identity provider).
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public class ForgotPasswordContinuation {
}
