package com.sydarex.ensk;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start under Robolectric: {@code mvn -q test -Dtest=StartApp -Dcards='[...]'}. It does the
 * device's and the web content's part: a WebView package, the launch of MainActivity, the cards
 * sent through the bridge as Capacitor's JS sends them, a widget on the home screen and a switch to
 * night mode.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /** Gives Robolectric a system WebView, which the bridge needs, and launches the activity. */
    public static <T extends BridgeActivity> ActivityController<T> launch(Class<T> activity) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() runs create, start and resume, so the bridge and its web view exist when this
        // returns.
        return Robolectric.buildActivity(activity).setup();
    }

    /**
     * Sends a plugin call through the web view's androidBridge interface and returns the reply
     * that the bridge evaluates in the web view once the plugin's thread has answered.
     */
    public static JSONObject call(BridgeActivity activity, String plugin, String method, JSONObject options)
            throws Exception {
        WebView webView = activity.getBridge().getWebView();
        // The nano time gives each call its own id, so a reply from an earlier call is not taken
        // for this one.
        String callbackId = String.valueOf(System.nanoTime());
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", callbackId)
            .put("pluginId", plugin).put("methodName", method).put("options", options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        // The plugin answers on its own thread. This loop idles the main looper, where the bridge
        // evaluates the reply, and sleeps 10 ms between tries, for at most 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.contains(callbackId)) {
                // The reply script passes the result object to a function; the text between the
                // first '(' and the last ')' is that JSON.
                return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            }
        }
        // A missing reply fails the test instead of returning null.
        throw new AssertionError("no reply to " + message);
    }

    /** The definition and term that the widget shows. */
    public static String shown(int widgetId) {
        View view = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId);
        return ((TextView) view.findViewById(R.id.widget_definition)).getText() + " / "
            + ((TextView) view.findViewById(R.id.widget_term)).getText();
    }

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> app = launch(MainActivity.class);
        // -Dcards replaces the default one-card list.
        String cards = System.getProperty("cards", "[{\"definition\":\"dog\",\"term\":\"pes\"}]");
        JSONObject reply = call(app.get(), "WidgetData", "set", new JSONObject().put("key", "dueCards").put("value", cards));
        System.out.println("WidgetData.set: " + reply.opt("data") + (reply.has("error") ? " " + reply.get("error") : ""));

        int widgetId = shadowOf(AppWidgetManager.getInstance(app.get())).createWidget(Top3000WidgetProvider.class, R.layout.top3000_widget);
        System.out.println("widget: " + shown(widgetId));
        // Idling runs the refresh the provider posted when the widget was created, so the next
        // print shows the following card.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("widget, next refresh: " + shown(widgetId));

        System.out.println("user agent, day: " + app.get().getBridge().getWebView().getSettings().getUserAgentString());
        // "+night" adds to the current qualifiers, and configurationChange delivers the result to
        // the running activity.
        RuntimeEnvironment.setQualifiers("+night");
        app.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        System.out.println("user agent, night: " + app.get().getBridge().getWebView().getSettings().getUserAgentString());
    }
}
