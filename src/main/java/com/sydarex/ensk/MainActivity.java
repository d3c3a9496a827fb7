/*
 * Hosts the web app in a bridge activity and registers the WidgetData plugin at creation. It keeps
 * the web view's user-agent string tagged with an AndroidDarkMode marker while the system is in
 * night mode, and rechecks this on start, on resume and on each configuration change.
 */
package com.sydarex.ensk;

import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebSettings;

import com.getcapacitor.BridgeActivity;
import com.sydarex.ensk.widgetdata.WidgetDataPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before the bridge is built, so the web content's WidgetData calls reach it.
        registerPlugin(WidgetDataPlugin.class);
        super.onCreate(savedInstanceState);
    }

    /**
     * Masks uiMode down to the night bits, then adds or removes the marker. The contains check
     * stops repeated calls from appending it twice, and the removal matches the leading space that
     * was added with it.
     */
    private void updateDarkMode() {
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        WebSettings webSettings = bridge.getWebView().getSettings();
        String userAgentString = webSettings.getUserAgentString();
        
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            if (!userAgentString.contains("AndroidDarkMode")) {
                userAgentString += " AndroidDarkMode";
            }
        } else {
            userAgentString = userAgentString.replace(" AndroidDarkMode", "");
        }
        
        webSettings.setUserAgentString(userAgentString);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDarkMode();
    }

    @Override
    public void onStart() {
        super.onStart();
        updateDarkMode();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDarkMode();
    }
}
