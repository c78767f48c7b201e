// Stand-in for com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsClient (AWS Pinpoint):
// creates events and submits nothing.
package com.amazonaws.mobileconnectors.pinpoint.analytics;

public class AnalyticsClient {
    public void addGlobalAttribute(String attributeName, String attributeValue) {
    }

    public AnalyticsEvent createEvent(String eventType) {
        return new AnalyticsEvent();
    }

    public void recordEvent(AnalyticsEvent event) {
    }

    public void submitEvents() {
    }
}
