// Stand-in for com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice (AWS Cognito identity provider).
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

public class CognitoDevice {
}
