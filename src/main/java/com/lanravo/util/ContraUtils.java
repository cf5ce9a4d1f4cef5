package com.lanravo.util;

import android.util.Log;

public final class ContraUtils
{
    private ContraUtils()
    {
    }

    public static void log(String tag, String level, String message)
    {
        log(tag, level, null, message);
    }

    /**
     * Writes to android.util.Log at the level given by its letter: v, d, i, w, or e for any other.
     */
    public static void log(String tag, String level, Throwable throwable, String message)
    {
        switch (level)
        {
            case "v":
                Log.v(tag, message, throwable);
                break;
            case "d":
                Log.d(tag, message, throwable);
                break;
            case "i":
                Log.i(tag, message, throwable);
                break;
            case "w":
                Log.w(tag, message, throwable);
                break;
            default:
                Log.e(tag, message, throwable);
        }
    }
}
