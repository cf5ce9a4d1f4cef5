package retrofit;

import com.lanravo.model.Error;

/**
 * Reads the errors of a Lanravo API error body: {"errors":[{"message":..,"param":..}]}.
 */
public class LanravoError
{
    private static class ErrorBody
    {
        Error[] errors;
    }

    private final RetrofitError error;

    public LanravoError(RetrofitError error)
    {
        this.error = error;
    }

    /**
     * @return the body's errors, or null when there is no response or its body is not an error body
     */
    public Error[] getErrors()
    {
        try
        {
            ErrorBody body = (ErrorBody) error.getBodyAs(ErrorBody.class);
            return body == null ? null : body.errors;
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }
}
