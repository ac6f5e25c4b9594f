/*
 * Records in a static field the last activity instance whose onCreate has run.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.os.Bundle;

public class App extends Activity
{
    public static App sActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The base call runs first, so sActivity is only set to an activity that has finished its
        // own setup.
        super.onCreate(savedInstanceState);
        sActivity = this;
    }
}
