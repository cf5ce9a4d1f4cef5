package com.lanravo.progression;

import java.util.Map;

/**
 * Implemented by the game to receive the result of a progression get or update.
 */
public interface ProgressionCallback
{
    /**
     * @param values the values by key for a get, null for an update
     */
    void success(Map<String, ProgressionValue> values);

    void failure(Throwable throwable);
}
