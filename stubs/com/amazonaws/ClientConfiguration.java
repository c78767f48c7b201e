// Stand-in for com.amazonaws.ClientConfiguration (AWS SDK for Android core): the app uses the defaults.
package com.amazonaws;

public class ClientConfiguration {
}
