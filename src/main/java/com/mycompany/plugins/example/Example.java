/*
 * Logs the given string at info level under the tag "Echo", then returns it unchanged.
 */
package com.mycompany.plugins.example;

import android.util.Log;

public class Example {

    public String echo(String value) {
        Log.i("Echo", value);
        return value;
    }
}
