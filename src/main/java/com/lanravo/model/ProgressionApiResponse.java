/*
 * Fields for a progression read's namespace and its values by key.
 */
package com.lanravo.model;

import com.lanravo.progression.ProgressionValue;

import java.util.Map;

public class ProgressionApiResponse
{
    public String keyNamespace;
    public Map<String, ProgressionValue> developerKeys;
}
