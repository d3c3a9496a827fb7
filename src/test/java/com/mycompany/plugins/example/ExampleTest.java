/*
 * Checks under Robolectric that Example.echo returns its argument unchanged and writes that same
 * value as an INFO log entry under the Echo tag, read back through ShadowLog.
 */
package com.mycompany.plugins.example;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ExampleTest {
    @Test
    public void echoReturnsAndLogsTheValue() {
        assertEquals("hello", new Example().echo("hello"));
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("Echo").get(0);
        assertEquals(Log.INFO, item.type);
        assertEquals("hello", item.msg);
    }
}
