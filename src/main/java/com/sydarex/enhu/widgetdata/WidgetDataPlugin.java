/*
 * Takes a JSON array string from the web layer through either of two Capacitor calls and stores it
 * unchanged under one key in the private preferences file named by PREFS_NAME. Both methods reject
 * missing arguments, parse the string only to prove it is an array, write it with apply, then
 * resolve with success true. Any thrown exception, including a parse failure, becomes a rejection
 * carrying its message. Nothing here reads the stored value back.
 */
package com.sydarex.enhu.widgetdata;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

/**
 * The web side reaches both public methods through the plugin name WidgetData.
 */
@CapacitorPlugin(name = "WidgetData")
public class WidgetDataPlugin extends Plugin {
    private static final String PREFS_NAME = "com.sydarex.enhu.widget";
    private static final String CARDS_KEY = "cards";

    @PluginMethod
    public void set(PluginCall call) {
        try {
            String key = call.getString("key");
            String value = call.getString("value");

            // An empty string passes this check but is then rejected by the array parse below.
            if (key == null || value == null) {
                call.reject("Key and value are required");
                return;
            }

            // Only dueCards is accepted, and it is stored under CARDS_KEY, the same slot saveCards
            // writes, so whichever call runs last wins.
            if ("dueCards".equals(key)) {
                // Validate JSON before saving
                new JSONArray(value);
                // Save the JSON string directly
                SharedPreferences.Editor editor = getContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit();
                editor.putString(CARDS_KEY, value);
                // apply writes in the background, so the call resolves before the value is on
                // disk.
                editor.apply();

                JSObject ret = new JSObject();
                ret.put("success", true);
                call.resolve(ret);
            } else {
                call.reject("Unsupported key: " + key);
            }
        } catch (Exception e) {
            call.reject("Failed to save data: " + e.getMessage());
        }
    }

    @PluginMethod
    public void saveCards(PluginCall call) {
        try {
            String cardsJson = call.getString("cards");
            if (cardsJson == null) {
                call.reject("No cards data provided");
                return;
            }

            // Validate JSON before saving
            new JSONArray(cardsJson);
            
            // Reached only when the string parsed as an array: "[]" is stored, while "{}" throws
            // and is rejected by the catch. Element contents are not checked.
            SharedPreferences.Editor editor = getContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit();
            editor.putString(CARDS_KEY, cardsJson);
            editor.apply();

            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Failed to save cards: " + e.getMessage());
        }
    }
}
