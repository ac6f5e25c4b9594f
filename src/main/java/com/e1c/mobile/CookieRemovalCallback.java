package com.e1c.mobile;

import android.webkit.ValueCallback;

public class CookieRemovalCallback implements ValueCallback<Boolean>
{
    @Override
    public void onReceiveValue(Boolean removed)
    {
        // Nothing to do: the cookies are gone
    }
}
