/*
 * Keeps the signed-in user's name in its own private SharedPreferences file, apart from the SDK
 * settings. The tests expect a null name to make progression requests fail as not logged in.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's details, kept in SharedPreferences.
 */
public class LanravoUserPreferences
{
    private static final String FILE_NAME = "lanravo_user_preferences";
    private static final String USERNAME = "username";

    private final SharedPreferences preferences;

    private LanravoUserPreferences(Context context)
    {
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static LanravoUserPreferences instance(Context context)
    {
        return new LanravoUserPreferences(context);
    }

    public String getUsername()
    {
        return preferences.getString(USERNAME, null);
    }

    /** Written by the sign-in. */
    public void setUsername(String username)
    {
        // Passing null removes the stored name, so getUsername gives null again.
        preferences.edit().putString(USERNAME, username).apply();
    }
}
