package com.lanravo.progression;

import java.util.Date;

/**
 * One progression key's value as the server gave it.
 */
public class ProgressionValue
{
    public String value;
    public String valueType;
    /** When the value was last updated; the Unix epoch if never. */
    public Date dateUpdated;
    public String displayName;
    public ProgressionMetadata meta;
}
