// Stand-in for the React Native layer: it logs each event emitted to it.
package com.lanravo.react;

import android.util.Log;

public class LanravoReactNativeController
{
    public void emit(String event)
    {
        Log.i("React", "emit " + event);
    }
}
