// Stand-in for com.google.android.gms.location.LocationRequest (Play services location): what the
// app asks of location updates.
package com.google.android.gms.location;

public class LocationRequest {
    /**
     * Any int is kept; the library rejects a value that is not one of its priority constants.
     */
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = Priority.PRIORITY_BALANCED_POWER_ACCURACY;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval;
    private long maxWaitTime;

    public LocationRequest() {
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public long getMaxWaitTime() {
        return maxWaitTime;
    }

    public void setMaxWaitTime(long maxWaitTime) {
        this.maxWaitTime = maxWaitTime;
    }

    public static class Builder {
        private final LocationRequest request = new LocationRequest();

        public Builder(int priority, long intervalMillis) {
            request.priority = priority;
            request.interval = intervalMillis;
        }

        public LocationRequest build() {
            return request;
        }
    }
}
