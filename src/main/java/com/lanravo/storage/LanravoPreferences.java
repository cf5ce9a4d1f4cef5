/*
 * Reads and writes the SDK's settings and the signed-in user's id in one private SharedPreferences
 * file. Each instance call wraps that same file, so instances see what any of them wrote. Getters
 * fall back when nothing was stored: null for the user, 5 for the cache minutes, 10 for the
 * rate-limit interval seconds and 5 for its max requests.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings and the signed-in user's id, kept in SharedPreferences.
 */
public class LanravoPreferences
{
    private static final String FILE_NAME = "lanravo_preferences";
    private static final String CURRENT_USER_ID = "current_user_id";
    private static final String PROGRESSION_CACHE_TIME_MINUTES = "progression_cache_time_minutes";
    private static final String PROGRESSION_RATE_LIMIT_INTERVAL_SECONDS = "progression_rate_limit_interval_seconds";
    private static final String PROGRESSION_RATE_LIMIT_MAX_REQUESTS = "progression_rate_limit_max_requests";

    private final SharedPreferences preferences;

    private LanravoPreferences(Context context)
    {
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static LanravoPreferences instance(Context context)
    {
        // A new wrapper each call; Android keeps one SharedPreferences object per file name in a
        // process.
        return new LanravoPreferences(context);
    }

    public String getCurrentUserId()
    {
        return preferences.getString(CURRENT_USER_ID, null);
    }

    /** Written by the sign-in. */
    public void setCurrentUserId(String userId)
    {
        // apply updates memory at once and the disk in the background, so a following get already
        // sees the id. A null id removes the key.
        preferences.edit().putString(CURRENT_USER_ID, userId).apply();
    }

    public int getProgressionCacheTimeMinutes()
    {
        return preferences.getInt(PROGRESSION_CACHE_TIME_MINUTES, 5);
    }

    public int getProgressionRateLimitIntervalSeconds()
    {
        return preferences.getInt(PROGRESSION_RATE_LIMIT_INTERVAL_SECONDS, 10);
    }

    public int getProgressionRateLimitMaxRequests()
    {
        return preferences.getInt(PROGRESSION_RATE_LIMIT_MAX_REQUESTS, 5);
    }
}
