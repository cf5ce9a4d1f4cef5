package com.lanravo;

import com.google.gson.Gson;

/**
 * Holds what the SDK shares across its parts.
 */
public final class Lanravo
{
    public static final Gson GSON = new Gson();

    private Lanravo()
    {
    }
}
