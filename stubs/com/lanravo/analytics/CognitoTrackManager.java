// Stand-in for the analytics service: it logs each tracked event with its attributes.
package com.lanravo.analytics;

import android.util.Log;

import java.util.Map;

public class CognitoTrackManager
{
    public void trackEvent(String event, Map<String, String> attributes, Map<String, Double> metrics)
    {
        Log.i("Analytics", event + " " + attributes + (metrics == null ? "" : " " + metrics));
    }
}
