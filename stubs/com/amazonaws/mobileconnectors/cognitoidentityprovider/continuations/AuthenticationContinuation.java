// Stand-in for com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation (AWS Cognito identity provider).
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public class AuthenticationContinuation {
}
