/*
 * Drives MainActivity and sibling bridge activities under Robolectric, sending WidgetData plugin
 * calls through StartApp.call as the web layer would and checking the replies, the stored
 * preferences and the home-screen widget text. Every test launches first and calls afterwards,
 * since call needs the bridge's web view. The preferences file named by widgetPrefs is the state
 * that links plugin calls to the widget. The night-mode test reads the web view's user agent after
 * lifecycle and configuration changes.
 */
package com.sydarex.ensk;

import static com.sydarex.ensk.StartApp.call;
import static com.sydarex.ensk.StartApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A one-card JSON array in the form the widget reads; the sibling test also compares it with
     * the stored value as an exact string.
     */
    private static final String DOG = "[{\"definition\":\"dog\",\"term\":\"pes\"}]";

    /**
     * Opens the same preferences file the plugins write, with the app segment placed between the
     * shared package prefix and .widget; it uses the test application, so it sees what plugins
     * wrote in this process.
     */
    private static SharedPreferences widgetPrefs(String app) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.sydarex." + app + ".widget", Context.MODE_PRIVATE);
    }

    /**
     * A null key or value reaches JSONObject.put as a null value, which removes that name, so the
     * plugin receives the option as missing.
     */
    private static JSONObject set(BridgeActivity activity, String key, String value) throws Exception {
        return call(activity, "WidgetData", "set", new JSONObject().put("key", key).put("value", value));
    }

    @Test
    public void startsTheBridgeWithTheWidgetDataPlugin() {
        MainActivity activity = launch(MainActivity.class).get();
        assertNotNull(activity.getBridge().getWebView());
        assertNotNull(activity.getBridge().getPlugin("WidgetData"));
    }

    @Test
    public void storedCardsReachTheWidget() throws Exception {
        MainActivity activity = launch(MainActivity.class).get();
        // The reply carries a success flag for the bridge call itself and, under data, the
        // plugin's own result with a second success flag.
        JSONObject reply = set(activity, "dueCards", DOG);
        assertTrue(reply.getBoolean("success"));
        assertTrue(reply.getJSONObject("data").getBoolean("success"));
        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        // Creating the widget runs the provider's update, which reads the list just stored, so the
        // first card is shown at once.
        int id = shadowOf(manager).createWidget(Top3000WidgetProvider.class, R.layout.top3000_widget);
        assertEquals("dog / pes", StartApp.shown(id));

        String cat = "[{\"definition\":\"cat\",\"term\":\"mačka\"}]";
        // saveCards takes its array under the option name cards, not value.
        assertTrue(call(activity, "WidgetData", "saveCards", new JSONObject().put("cards", cat)).getBoolean("success"));
        // The broadcast is only queued, so the main looper must idle before the provider's refresh
        // runs and the new card can be read back.
        activity.sendBroadcast(new Intent("com.sydarex.ensk.ACTION_AUTO_UPDATE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cat / mačka", StartApp.shown(id));
    }

    @Test
    public void rejectsBadCallsWritingNothing() throws Exception {
        MainActivity activity = launch(MainActivity.class).get();
        // Every call in the table runs while the array is built, before any assertion, so the
        // final preferences check covers all six.
        Object[][] cases = {
            {set(activity, "dueCards", null), "Key and value are required"},
            {set(activity, null, DOG), "Key and value are required"},
            {set(activity, "other", DOG), "Unsupported key: other"},
            {set(activity, "dueCards", "{}"), "Failed to save data: "},
            {call(activity, "WidgetData", "saveCards", new JSONObject().put("cards", "[1,")), "Failed to save cards: "},
            {call(activity, "WidgetData", "saveCards", new JSONObject()), "No cards data provided"},
        };
        for (Object[] c : cases) {
            JSONObject reply = (JSONObject) c[0];
            assertFalse(reply.getBoolean("success"));
            // Messages are matched by prefix because the failure cases append the underlying
            // exception text; the whole reply becomes the assertion message to show what came
            // back.
            assertTrue(reply.toString(), reply.getJSONObject("error").getString("message").startsWith((String) c[1]));
        }
        // No case may have written the cards key, including the two whose values reached JSON
        // parsing.
        assertFalse(widgetPrefs("ensk").contains("cards"));
    }

    @Test
    @Config(qualifiers = "night")
    public void marksNightModeOnceInTheUserAgent() {
        ActivityController<MainActivity> controller = launch(MainActivity.class);
        // A full stop, restart and resume cycle followed by a configuration change with the same
        // night configuration must not append the marker a second time.
        controller.pause().stop().restart().start().resume();
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        String userAgent = controller.get().getBridge().getWebView().getSettings().getUserAgentString();
        assertTrue(userAgent.endsWith(" AndroidDarkMode"));
        // Equal first and last indexes mean the marker occurs exactly once.
        assertEquals(userAgent.indexOf("AndroidDarkMode"), userAgent.lastIndexOf("AndroidDarkMode"));

        MainActivity activity = controller.get();
        RuntimeEnvironment.setQualifiers("+notnight");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        // assertSame fails if the notnight change recreated the activity, so the marker must be
        // removed on the same instance.
        assertSame("uiMode is handled by onConfigurationChanged, not by a restart", activity, controller.get());
        assertFalse(controller.get().getBridge().getWebView().getSettings().getUserAgentString().contains("AndroidDarkMode"));
    }

    /** A sibling app's bridge activity: registers its plugin before the bridge is built. */
    public static class SiblingHost extends BridgeActivity {
        /**
         * Static because launch builds the activity from its class alone; each loop pass sets it
         * before launching.
         */
        static Class<? extends Plugin> plugin;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            registerPlugin(plugin);
            super.onCreate(savedInstanceState);
        }
    }

    @Test
    public void siblingPluginsStoreIntoTheirOwnApp() throws Exception {
        // Three plugin classes with the same simple name in different app packages, each called
        // through the WidgetData name used by set.
        List<Class<? extends Plugin>> plugins = Arrays.asList(com.sydarex.enco.widgetdata.WidgetDataPlugin.class,
            com.sydarex.enhu.widgetdata.WidgetDataPlugin.class, com.sydarex.enpl.widgetdata.WidgetDataPlugin.class);
        for (Class<? extends Plugin> plugin : plugins) {
            SiblingHost.plugin = plugin;
            SiblingHost host = launch(SiblingHost.class).get();
            assertTrue(set(host, "dueCards", DOG).getBoolean("success"));
            // With empty options the sibling plugins answer saveCards with an error reply.
            assertTrue(call(host, "WidgetData", "saveCards", new JSONObject()).has("error"));
            // The third dot-separated segment of the class name is the app, e.g. enhu for the
            // second plugin, which widgetPrefs turns into that app's file.
            String app = plugin.getName().split("\\.")[2];
            assertEquals(DOG, widgetPrefs(app).getString("cards", null));
        }
        // None of the siblings wrote into the main app's file.
        assertFalse(widgetPrefs("ensk").contains("cards"));
    }
}
