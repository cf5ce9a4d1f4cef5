package com.lanravo.progression.userdata;

import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.ProgressionApi;
import com.lanravo.model.ProgressionApiResponse;
import com.lanravo.progression.ProgressionCallback;
import com.lanravo.progression.ProgressionMetadata;
import com.lanravo.progression.ProgressionNamespace;
import com.lanravo.progression.ProgressionRequestException;
import com.lanravo.progression.ProgressionValue;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Fetches and updates progression user data through the API. It serves get requests from
 * ProgressionCache where possible and applies a shared, static rate limit. It holds at most one
 * pending get callback and one pending update callback.
 */
public class ProgressionUserDataManager
{
    /**
     * Rate-limit state is static, so every instance shares one request window. checkRateLimit
     * reads and writes it under LOCK.
     */
    private static int requestCount = 0;
    private static long lastRateLimitResetMillis = 0;
    private static final String LOG_TAG = "Progression";
    /**
     * Used when the server sends an empty date_updated, so parsing yields the Unix epoch instead
     * of failing.
     */
    private final String defaultDateUpdated = "1970-01-01T00:00:00.000Z";
    private final String noInternetMessage = "Looks like you're not connected to the internet. Please enable it to use Lanravo.";

    private LanravoPreferences preferences;
    private LanravoUserPreferences userPreferences;

    private static boolean testMode = false;

    private static final Object LOCK = new Object();

    private final String playerDataGetEvent = "PLAYERDATA_GET_API_REQUEST";
    private final String playerDataUpdateEvent = "PLAYERDATA_UPDATE_API_REQUEST";
    private final String virtualGoodGetEvent = "VIRTUALGOOD_GET_API_REQUEST";
    private final String virtualGoodUpdateEvent = "VIRTUALGOOD_UPDATE_API_REQUEST";
    private final String defaultPlayerDataGetEvent = "PLAYERDATADEFAULT_GET_API_REQUEST";
    // Cache for ProgressionValues
    private Map<String, ProgressionValue> cachedValues = new HashMap<>();

    // List of developerKeys requested
    private List<String> requestedKeys = new ArrayList<>();

    // Current Namespace
    private String namespace = null;

    // External callbacks for get and update
    private ProgressionCallback getCallback = null;
    private ProgressionCallback updateCallback = null;

    /**
     * A standard {@link retrofit.Callback} used in the call for getting Progression User Data.
     * The callback invokes the {@link #getCallback} {@link ProgressionCallback} to notify the
     * SDK consumer that the request has completed and will include an HashMap of all requested
     * {@link ProgressionValue}s, taken from the cache and parsed from the
     * {@link retrofit.client.Response}.
     *
     * @see retrofit.Callback
     */
    private Callback<Response> getResponseCallback = new Callback<Response>()
    {
        @Override
        public void success(Response response, Response rawResponse)
        {
            // The callback is read and cleared before handling, so it fires once and the next
            // request can store its own.
            final ProgressionCallback externalCallback = getCallback;
            getCallback = null;
            Response finalResponse;
            if (response != null)
                finalResponse = response;
            else
                finalResponse = rawResponse;

            // Copies the cache hits gathered by fetchUserData, then empties the shared map so the
            // next get starts clean.
            final HashMap<String, ProgressionValue> map = new HashMap<>(cachedValues);
            cachedValues.clear();

            if (finalResponse != null)
            {
                handleResponse(finalResponse, true, map, externalCallback);
            }
            else
            {
                // Reached when fetchUserData found every key in the cache. The caller receives
                // only cached values.
                externalCallback.success(map);
            }
        }

        @Override
        public void failure(RetrofitError error)
        {
            final ProgressionCallback externalCallback = getCallback;
            getCallback = null;
            // Cache hits of the failed get are dropped too, so the next get starts clean.
            cachedValues.clear();
            handleFailure(error, externalCallback);
        }
    };

    /**
     * A standard {@link retrofit.Callback} used in the call for updating Progression User Data.
     * The callback invokes the {@link #updateCallback} {@link ProgressionCallback} to notify
     * the SDK consumer that the request has completed.
     *
     * @see retrofit.Callback
     */
    private Callback<Response> updateResponseCallback = new Callback<Response>()
    {
        @Override
        public void success(Response response, Response rawResponse)
        {
            final ProgressionCallback externalCallback = updateCallback;
            updateCallback = null;

            Response finalResponse;
            if (response != null)
            {
                finalResponse = response;
            }
            else
            {
                finalResponse = rawResponse;
            }
            handleResponse(finalResponse, false, null, externalCallback);
        }

        @Override
        public void failure(RetrofitError error)
        {
            final ProgressionCallback externalCallback = updateCallback;
            updateCallback = null;
            handleFailure(error, externalCallback);
        }
    };

    public ProgressionUserDataManager()
    {
        preferences = LanravoPreferences.instance(LanravoApplicationDelegate.getContext());
        // Copies the cache lifetime into a static field. Every new manager overwrites it for all
        // users of ProgressionCache.
        ProgressionCache.cacheTimeMinutes = preferences.getProgressionCacheTimeMinutes();
    }

    public static boolean getTestMode() {
        return testMode;
    }

    /**
     * Checks to see if the user has a saved current user id and username in the
     * {@link #preferences} and
     * {@link #userPreferences} respectively.
     * @return
     * <pre>{@code true}</pre>
     * if the user is logged in and
     * <pre>{@code false}</pre>
     * if the user is not logged in
     */
    private boolean isLoggedIn()
    {
        if (preferences == null) {
            preferences = LanravoPreferences.instance(LanravoApplicationDelegate.getContext());
        }
        if (userPreferences == null) {
            userPreferences = LanravoUserPreferences.instance(LanravoApplicationDelegate.getContext());
        }
        return preferences.getCurrentUserId() != null && userPreferences.getUsername() != null;
    }

    /**
     * Checks to see if the amount of attemped requests exceeds the specific amount of
     * {@link LanravoPreferences#getProgressionRateLimitMaxRequests()} requests, per
     * {@link LanravoPreferences#getProgressionRateLimitIntervalSeconds()} seconds
     *
     * @return
     * <pre>{@code true}</pre>
     * if the saved request count is below the max allowed number of requests
     * OR
     * if the user has not made a request recently
     *
     * <pre>{@code false}</pre>
     * if the saved request count exceeds the max number of requests
     */
    private boolean checkRateLimit()
    {
        // The counters are static, so the lock is static too.
        synchronized (LOCK) {
            // The count goes up before the window check, and rejected calls still count. Example,
            // max 5 per 10 s: the reset call is allowed and counts as 1, the next four reach 2 to 5
            // and pass, and the sixth call reaches 6 and is refused until 10 s after the reset. Because
            // the window start begins at 0, the first call ever always resets.
            requestCount++;
            if (preferences == null) {
                preferences = LanravoPreferences.instance(LanravoApplicationDelegate.getContext());
            }

            // Seconds are converted to milliseconds for comparison with currentTimeMillis.
            int interval = 1000 * preferences.getProgressionRateLimitIntervalSeconds();
            if (System.currentTimeMillis() - lastRateLimitResetMillis >= interval) {
                requestCount = 1;
                lastRateLimitResetMillis = System.currentTimeMillis();
                return true;
            }
            return requestCount <= preferences.getProgressionRateLimitMaxRequests();
        }
    }

    /**
     * Resets the request count and clears the progression cache
     */
    public void clearCache()
    {
        // The window start is kept, so the next call may still fall inside the current window.
        requestCount = 0;
        ProgressionCache.clear();
    }

    /**
     * This method fetches the user data for the given keys, from the cache where possible
     * @param namespace namespace is either PlayerData, InGameItems or DefaultPlayerData
     * @param keys is a list of developerKeys (keys)
     * @param callback instance fetches and stores data in the callback variable
     */
    public void getUserData(String namespace, List<String> keys, ProgressionCallback callback)
    {
        final Map<String, String> attributes = new HashMap<>();
        // A null key list throws here, before any callback runs.
        attributes.put("result", String.valueOf(keys.size()));

        trackGetEvent(namespace, attributes);

        // Passes false, so ordinary gets always go through the rate limit.
        fetchUserData(namespace, keys, false, callback);
    }

    private void fetchUserData(String namespace, List<String> keys, boolean isDefaultPlayerDataRequest, ProgressionCallback callback) {
        try {
            // Does some quick checks for irregularities in the request
            if (!validateRequestState(keys.size(), true, isDefaultPlayerDataRequest, callback)) {
                ContraUtils.log(LOG_TAG, "e", "getUserData aborted");
                return;
            }

            // Kept so handleResponse caches the result under this namespace.
            this.namespace = namespace;
            final ProgressionApi client = LanravoApplicationDelegate.getApiClient().progression();
            boolean requestRequired = false;

            // Generate key string
            final StringBuilder keyString = new StringBuilder();
            ProgressionValue cachedValue;

            // Finds stored values in the cache and adds them to cachedValues, rather than making an api call
            for (String key : keys) {
                cachedValue = ProgressionCache.get(namespace, key);
                if (cachedValue != null) {
                    cachedValues.put(key, cachedValue);
                } else {
                    // Uri.encode escapes commas inside a key, so the comma delimiter stays
                    // unambiguous. Example: uncached keys "a b" and "c" give "a%20b,c".
                    keyString.append(Uri.encode(key));

                    // Comma delimit keys
                    keyString.append(",");
                    requestRequired = true;
                }
            }

            // Drops the trailing comma. When every key was cached, the builder is empty and
            // nothing is removed.
            if (keyString.length() > 1) {
                keyString.deleteCharAt(keyString.length() - 1);
            }

            // Set before both branches because the cache-only path calls getResponseCallback
            // synchronously, and that callback reads getCallback.
            this.getCallback = callback;
            if (requestRequired) {
                // If some keys did not get fetched from the cache in the for-loop above, it will call the api
                client.getProgressionUserData(namespace, keyString.toString(), getResponseCallback);
            } else {
                // Call the callback directly if all returned values were fetched from the cache
                getResponseCallback.success(null, null);
            }
        } catch (Exception e) {
            ContraUtils.log(LOG_TAG, "e", e,"Error fetching user progression data");
            // Any exception, including one from the API client call, reaches the caller as a
            // failure.
            callback.failure(e);
        }
    }
    /**
     * Tracks the update event
     * @param namespace namespace is either PlayerData or InGameItems
     * @param attributes these are used to track results */
    private void trackUpdateEvent(String namespace, Map<String, String> attributes) {
        // Namespaces other than PlayerData and InGameItems send no update event.
        if (namespace.equals(ProgressionNamespace.PlayerData.name())) {
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(playerDataUpdateEvent,attributes, null);
        } else if (namespace.equals(ProgressionNamespace.InGameItems.name())) {
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(virtualGoodUpdateEvent,attributes,null);
        }
    }
    /**
     * This method updates the user data for the given keys
     * @param namespace the namespace it's going to update
     * @param params a map from string keys to values you want to update
     * @param callback instance to be called back to alert method's result. */
    public void updateUserData(String namespace, Map<String, Object> params, ProgressionCallback callback)
    {
        try {
            final Map<String, String> attributes = new HashMap<>();
            // A null map throws here. The exception is caught below and passed to
            // callback.failure.
            attributes.put("result", String.valueOf(params.size()));

            trackUpdateEvent(namespace, attributes);

            // 1. Validate progression user data is about to update
            if (!validateNamespaceRequest(namespace, params.size(), false, false, callback)) {
                ContraUtils.log(LOG_TAG, "e", "updateUserData aborted");
                return;
            }

            // 2. Perform update progression user data
            final ProgressionApi client = LanravoApplicationDelegate.getApiClient().progression();

            // Remembered so that a successful update invalidates exactly these cache entries.
            requestedKeys.clear();
            requestedKeys.addAll(params.keySet());
            this.namespace = namespace;
            this.updateCallback = callback;

            Map<String, String> stringedParams = new HashMap<>();

            for (String key : params.keySet()) {
                if (params.containsKey(key)) {
                    // Values are sent as their toString form. A null value throws and is reported
                    // through callback.failure.
                    stringedParams.put(key, params.get(key).toString());
                }
            }
            client.updateProgressionUserData(namespace, stringedParams, updateResponseCallback);

        } catch (Exception e) {
            ContraUtils.log(LOG_TAG, "e", e, "Error updating user progression data");
            callback.failure(e);
        }
    }

    /**
     * Handles the response of the get/update calls to the progression API
     *
     * @param response             {@link retrofit.client.Response} from the progression API
     * @param shouldParseResponse  If {@code true} and the status code is in the 200 range, parse the response
     *                             for {@link ProgressionValue}s
     * @param baseValues           Base values to complete parsed response values if any values the server
     *                             did not return are not requested
     * @param externalProgCallback a {@linkplain ProgressionCallback} to callback to once the response was handled.
     */
    private void handleResponse(final Response response,
                                final boolean shouldParseResponse,
                                final HashMap<String, ProgressionValue> baseValues,
                                final ProgressionCallback externalProgCallback)
    {
        // With no callback, the response is only logged.
        if (externalProgCallback != null)
            try
            {
                // A status from 200 to 299.
                if (response.getStatus() >= 200 && response.getStatus() < 300)
                {
                    if (shouldParseResponse)
                    {
                        // Parse response
                        final String responseData = new String(((TypedByteArray) response.getBody()).getBytes());
                        final ProgressionApiResponse result = parseResponse(responseData);

                        // Cache hits are merged into the result and override any server value
                        // under the same key.
                        if (baseValues != null)
                            for (String key : baseValues.keySet())
                                result.developerKeys.put(key, baseValues.get(key));

                        // Cache hits are written back along with the fetched values.
                        ProgressionCache.put(namespace, result.developerKeys);
                        externalProgCallback.success(result.developerKeys);
                    }
                    else
                    {
                        // An update returns no values, so the updated keys are dropped from the
                        // cache and the next get fetches them.
                        ProgressionCache.invalidate(namespace, requestedKeys);
                        externalProgCallback.success(null);
                    }
                }
                else if (response.getStatus() == 422)
                {
                    externalProgCallback.failure(ProgressionRequestException.status422());
                }
                else
                {
                    externalProgCallback.failure(ProgressionRequestException.httpError(response));
                }
            }
            catch (Exception e)
            {
                externalProgCallback.failure(e);
            }
        else
            ContraUtils.log(LOG_TAG, "e", "externalCallback is null");
    }

    /**
     * Handles any failures generated by the get/update API calls
     *
     * @param error                A {@link RetrofitError} from the progression API
     * @param externalProgCallback a {@link ProgressionCallback} to alert its
     *                             {@link ProgressionCallback#failure(Throwable)}
     *                             method after handling the failure
     */
    private void handleFailure(final RetrofitError error, final ProgressionCallback externalProgCallback)
    {
        if (externalProgCallback != null)
            externalProgCallback.failure(new Exception(getErrorMessage(error)));
    }

    private boolean validateNamespaceRequest(String namespace, final int keys,
                                             final boolean isGet, final boolean isDefaultPlayerDataRequest,
                                             ProgressionCallback callback)
    {
        // Only updates call this, so the check applies to updates alone.
        if (namespace.equals(ProgressionNamespace.DefaultPlayerData.name()))
        {
            ContraUtils.log(LOG_TAG, "e", "validateRequest failed: Incorrect namespace.");
            callback.failure(ProgressionRequestException.defaultNamespace());
            return false;
        }
        return validateRequestState(keys, isGet, isDefaultPlayerDataRequest, callback);
    }

    private boolean validateRequestState(final int count,
                                         final boolean isGet,
                                         final boolean isDefaultPlayerDataRequest,
                                         ProgressionCallback callback)
    {
        // Default player data requests skip the rate limit and, through short-circuiting, do not
        // add to the request count. Checks run in order: rate limit, login, key count. A request
        // refused later in that chain has still been counted.
        if (isDefaultPlayerDataRequest || checkRateLimit())
        {
            if (isLoggedIn())
            {
                // The 25-key cap applies to updates only. Gets may ask for any positive number of
                // keys.
                if (!isGet && count > 25)
                {
                    ContraUtils.log(LOG_TAG, "e",
                            "validateRequest failed: more than 25 keys");
                    callback.failure(ProgressionRequestException.tooManyKeys());
                    return false;
                }
                // Zero keys is refused for both gets and updates.
                if (count > 0)
                {
                    return true;
                }
                ContraUtils.log(LOG_TAG, "e",
                        "validateRequest failed: No keys provided");
                callback.failure(ProgressionRequestException.noKeysProvided());
            }
            else
            {
                ContraUtils.log(LOG_TAG, "e",
                        "validateRequest failed: User not logged in");
                callback.failure(ProgressionRequestException.notLoggedIn());
            }
        }
        else
        {
            ContraUtils.log(LOG_TAG, "e",
                    "validateRequest failed: Rate limited");
            callback.failure(ProgressionRequestException.rateLimited());
        }
        return false;
    }

    /**
     * Parses the response from the progression API for
     * {@link ProgressionValue}s
     *
     * @param data JSON response from the server
     * @return the parsed {@link ProgressionApiResponse}
     */
    private ProgressionApiResponse parseResponse(final String data)
    {
        // Expects key_namespace and a payload object mapping each key to developer_value,
        // developer_value_type, date_updated, display_name and meta. A missing field throws, and
        // handleResponse reports it as a failure.
        JsonObject root = JsonParser.parseString(data).getAsJsonObject();
        String keyNamespace = root.get("key_namespace").getAsString();

        JsonObject payload = root.get("payload").getAsJsonObject();

        HashMap<String, ProgressionValue> developerKeys = new HashMap<>();
        // The trailing Z is matched as a literal, so the time zone is set to UTC explicitly.
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));

        for (Map.Entry<String, JsonElement> entry : payload.entrySet()) {
            JsonObject value = entry.getValue().getAsJsonObject();
            String key = entry.getKey();
            String developerValue = value.get("developer_value").getAsString();
            String developerValueType = value.get("developer_value_type").getAsString();
            String dateUpdated = value.get("date_updated").getAsString();
            String displayName = value.get("display_name").getAsString();
            // Meta is taken as raw JSON text and mapped to ProgressionMetadata by Gson.
            String metaDataString = value.get("meta").toString();
            ProgressionMetadata metaData = Lanravo.GSON.fromJson(metaDataString, ProgressionMetadata.class);

            if (dateUpdated.length() == 0) {
                dateUpdated = defaultDateUpdated;
            }

            Date parsedDate = null;
            try {
                parsedDate = parser.parse(dateUpdated);
            } catch (ParseException e) {
                // An unparseable date leaves dateUpdated null, but the value is still returned.
                ContraUtils.log(LOG_TAG, "d", "Error parsing user data JSON: " + e.getLocalizedMessage());
            }

            ProgressionValue progressionValue = new ProgressionValue();
            progressionValue.value = developerValue;
            progressionValue.valueType = developerValueType;
            progressionValue.dateUpdated = parsedDate;
            progressionValue.displayName = displayName;
            progressionValue.meta = metaData;

            developerKeys.put(key, progressionValue);
        }
        ProgressionApiResponse result = new ProgressionApiResponse();
        result.keyNamespace = keyNamespace;
        result.developerKeys = developerKeys;

        return result;
    }

    private String getErrorMessage(final RetrofitError error)
    {
        final com.lanravo.model.Error[] errors = new LanravoError(error).getErrors();

        // Used when the error carries no server errors.
        String message = noInternetMessage;
        if (!(errors == null || errors.length == 0))
        {
            final com.lanravo.model.Error err = errors[0];
            // Formatted as "message: param" from the first server error only.
            message = String.format("%s: %s", err.message, err.param);
        }

        return message;
    }

    /**
     * Sets testMode
     * @param test True for testing, false for production (otherwise). */
    public static void setTestMode(boolean test) {testMode = test;}
    /**
     * Tracks the get event
     * @param namespace namespace is either PlayerData, InGameItems or DefaultPlayerData
     * @param attributes these are used to track results */
    private void trackGetEvent(String namespace, Map<String, String> attributes) {
        // Namespaces other than these three send no get event.
        if (namespace.equals(ProgressionNamespace.PlayerData.name()))
        {
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(playerDataGetEvent,attributes, null);
        }
        else if (namespace.equals(ProgressionNamespace.InGameItems.name()))
        {
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(virtualGoodGetEvent,attributes,null);
        } else if (namespace.equals(ProgressionNamespace.DefaultPlayerData.name())) {
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(defaultPlayerDataGetEvent,attributes,null);
        }
    }
}
