package com.lanravo.progression;

import java.util.HashMap;

/**
 * The meta object that the game's developer set for a key, read by Gson as names to values.
 */
public class ProgressionMetadata extends HashMap<String, Object>
{
}
