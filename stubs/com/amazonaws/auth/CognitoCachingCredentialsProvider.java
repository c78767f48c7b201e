// Stand-in for com.amazonaws.auth.CognitoCachingCredentialsProvider (AWS SDK for Android core): the
// identity pool credentials Pinpoint is given; none are fetched.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }
}
