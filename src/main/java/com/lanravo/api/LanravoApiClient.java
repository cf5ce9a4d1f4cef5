package com.lanravo.api;

import retrofit.RestAdapter;

/**
 * Gives the Lanravo API's services, built by Retrofit for one base URL.
 */
public class LanravoApiClient
{
    private final ProgressionApi progressionApi;

    public LanravoApiClient(String apiUrl)
    {
        progressionApi = new RestAdapter.Builder().setEndpoint(apiUrl).build().create(ProgressionApi.class);
    }

    public ProgressionApi progression()
    {
        return progressionApi;
    }
}
