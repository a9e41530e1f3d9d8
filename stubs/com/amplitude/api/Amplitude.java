// Stand-in for the Amplitude analytics SDK (com.amplitude.api), which the registry does not serve.
// Analytics services are not rebuilt: this hands out the one client, which sends nothing.
package com.amplitude.api;

public class Amplitude {

    private static final AmplitudeClient INSTANCE = new AmplitudeClient();

    public static AmplitudeClient getInstance() {
        return INSTANCE;
    }
}
