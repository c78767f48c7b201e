// Stand-in for com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes (AWS
// Cognito identity provider): the attributes given at sign-up.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import java.util.HashMap;
import java.util.Map;

public class CognitoUserAttributes {
    final Map<String, String> attributes = new HashMap<>();

    public void addAttribute(String attributeName, String attributeValue) {
        attributes.put(attributeName, attributeValue);
    }
}
