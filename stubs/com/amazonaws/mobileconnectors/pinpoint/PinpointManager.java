// Stand-in for com.amazonaws.mobileconnectors.pinpoint.PinpointManager (AWS Pinpoint): its analytics
// client takes the app's events and sends nothing.
package com.amazonaws.mobileconnectors.pinpoint;

import com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsClient;

public class PinpointManager {
    private final AnalyticsClient analyticsClient = new AnalyticsClient();

    public PinpointManager(PinpointConfiguration config) {
    }

    public AnalyticsClient getAnalyticsClient() {
        return analyticsClient;
    }
}
