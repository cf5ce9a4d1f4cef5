/*
 * Builds the exceptions that a progression request fails with, one static factory per cause, so a
 * cause always carries the same message text, which callers and the tests compare. The constructor
 * is private, so these factories are the only way to make one.
 */
package com.lanravo.progression;

import retrofit.client.Response;

/**
 * Reports a progression request that was refused before or by the server.
 */
public class ProgressionRequestException extends Exception
{
    private ProgressionRequestException(String message)
    {
        super(message);
    }

    public static ProgressionRequestException notLoggedIn()
    {
        return new ProgressionRequestException("The user is not logged in.");
    }

    public static ProgressionRequestException noKeysProvided()
    {
        return new ProgressionRequestException("No keys were provided.");
    }

    public static ProgressionRequestException tooManyKeys()
    {
        // The 25 appears only in the text here; the tests expect an update of 26 keys to give this
        // message.
        return new ProgressionRequestException("No more than 25 keys can be updated at once.");
    }

    public static ProgressionRequestException defaultNamespace()
    {
        return new ProgressionRequestException("The Default namespace cannot be updated.");
    }

    public static ProgressionRequestException rateLimited()
    {
        return new ProgressionRequestException("Too many requests. Please try again later.");
    }

    public static ProgressionRequestException status422()
    {
        return new ProgressionRequestException("The server could not process the request (422).");
    }

    public static ProgressionRequestException httpError(Response response)
    {
        // A 500 answer with reason Internal Server Error reads "The server answered 500 Internal
        // Server Error."
        return new ProgressionRequestException("The server answered " + response.getStatus() + " " + response.getReason() + ".");
    }
}
