/*
 * Declares the two Retrofit calls on one namespace's progression path: a GET that reads chosen
 * keys and a form-encoded PUT that writes values. Both answer asynchronously through a Callback of
 * the raw Response, so the caller reads the body itself.
 */
package com.lanravo.api;

import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface ProgressionApi
{
    /**
     * @param keys comma-separated keys, each already encoded, sent as is
     */
    @GET("/progression/{namespace}")
    void getProgressionUserData(@Path("namespace") String namespace,
                                @Query(value = "keys", encodeValue = false) String keys,
                                Callback<Response> callback);

    /**
     * Each map entry becomes one form field of the PUT body, with names and values URL-encoded by
     * Retrofit.
     */
    @FormUrlEncoded
    @PUT("/progression/{namespace}")
    void updateProgressionUserData(@Path("namespace") String namespace,
                                   @FieldMap Map<String, String> params,
                                   Callback<Response> callback);
}
