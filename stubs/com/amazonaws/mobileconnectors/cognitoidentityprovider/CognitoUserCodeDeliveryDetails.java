// Stand-in for com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails (AWS Cognito identity provider).
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

public class CognitoUserCodeDeliveryDetails {
}
