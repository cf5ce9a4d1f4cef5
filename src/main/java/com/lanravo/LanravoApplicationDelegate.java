package com.lanravo;

import android.content.Context;

import com.lanravo.analytics.CognitoTrackManager;
import com.lanravo.api.LanravoApiClient;

/**
 * The SDK's start: a game's Application calls {@link #init(Context, String)} once, before any
 * other SDK call.
 */
public final class LanravoApplicationDelegate
{
    private static Context context;
    private static LanravoApiClient apiClient;
    private static CognitoTrackManager cognitoTrackManager;

    private LanravoApplicationDelegate()
    {
    }

    /**
     * @param appContext the game's context; its application context is kept
     * @param apiUrl     the base URL of the Lanravo API
     */
    public static void init(Context appContext, String apiUrl)
    {
        context = appContext.getApplicationContext();
        apiClient = new LanravoApiClient(apiUrl);
        cognitoTrackManager = new CognitoTrackManager();
    }

    public static Context getContext()
    {
        return context;
    }

    public static LanravoApiClient getApiClient()
    {
        return apiClient;
    }

    public static CognitoTrackManager getCognitoTrackManager()
    {
        return cognitoTrackManager;
    }
}
