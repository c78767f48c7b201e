// Stand-in for com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation (AWS Cognito identity provider).
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public class ChallengeContinuation {
}
