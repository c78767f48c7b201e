// Stand-in for com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration (AWS Pinpoint).
package com.amazonaws.mobileconnectors.pinpoint;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

public class PinpointConfiguration {
    /**
     * Drops every argument; the Pinpoint class keeps them for the manager it configures.
     */
    public PinpointConfiguration(Context context, String appId, Regions region,
                                 CognitoCachingCredentialsProvider credentialsProvider) {
    }
}
