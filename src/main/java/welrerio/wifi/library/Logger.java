/*
 * Writes debug messages to the Android log under one fixed package tag.
 */
package welrerio.wifi.library;

import android.util.Log;

public class Logger
{
    public static void log(String message)
    {
        Log.d("welrerio.wifi.library",message);
    }
}
