// Stand-in for com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsEvent (AWS Pinpoint).
package com.amazonaws.mobileconnectors.pinpoint.analytics;

public class AnalyticsEvent {
    AnalyticsEvent() {
    }

    /**
     * Discards the attribute, unlike Pinpoint, which stores it on the event.
     */
    public void addAttribute(String name, String value) {
    }
}
