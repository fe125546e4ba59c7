/*
 * Hosts trustdoPlugin in a Cordova activity under Robolectric and records every result the plugin
 * sends as text. The constructor grants the permissions, sets up the activity and loads the page.
 * Only then does the web view exist, so it registers the plugin with the web view's plugin manager
 * and fetches it from there. execute passes a new recording CallbackContext on every call. await
 * runs the main looper until the wanted number of results has arrived and parses the last one as
 * JSON. Worker threads add results while the test thread reads them.
 */
package com.welvaria.moeky;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.icbc.basface.BASFaceHostActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Cordova's part, under Robolectric: a CordovaActivity loads its page (its web view and plugin
 * manager), the plugin is registered with the plugin manager as config.xml would register it, the
 * plugin manager creates and initializes it, and execute gets a CallbackContext that keeps each
 * result ("OK {...}" / "ERROR {...}") instead of handing it to the page.
 */
public class CordovaHost {

    static {
        // The screens load the software crypto engine (swsoft_engine): Robolectric's sandbox loads its own copy.
        BASFaceHostActivity.loadEngine();
    }

    /** The host app's activity; appView is its web view once loadUrl has run. */
    public static class HostActivity extends CordovaActivity {
        CordovaWebView webView() {
            return appView;
        }
    }

    public final HostActivity activity;
    public final CordovaWebView webView;
    public final trustdoPlugin plugin;
    /**
     * Written from whichever thread sends a result and read by the test thread, so a copy-on-write
     * list is used; each entry is "OK " or "ERROR " followed by the message.
     */
    public final List<String> results = new CopyOnWriteArrayList<String>();

    public CordovaHost() {
        // Granted before the activity is built, so no permission is missing when the plugin or its
        // screens run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Must run before webView(), which returns appView; the plugin is registered on that web
        // view's plugin manager.
        activity.loadUrl("file:///android_asset/www/index.html");
        webView = activity.webView();
        // With onload false the entry is only recorded; getPlugin on the next line is what creates
        // and initializes the plugin.
        webView.getPluginManager().addService(new PluginEntry("trustdoPlugin", trustdoPlugin.class.getName(), false));
        plugin = (trustdoPlugin) webView.getPluginManager().getPlugin("trustdoPlugin");
    }

    /** Cordova's call of the plugin for action with the JSON arguments args. */
    public boolean execute(String action, String args) throws JSONException {
        // The callback id carries the result count at call time, e.g. "trustdoPlugin0" for the
        // first call and "trustdoPlugin1" after one result.
        return plugin.execute(action, new JSONArray(args), new CallbackContext("trustdoPlugin" + results.size(), webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // getStatus returns an int, so it is compared with the OK ordinal; the space after
                // the prefix is where await cuts the message off.
                results.add((result.getStatus() == PluginResult.Status.OK.ordinal() ? "OK " : "ERROR ") + result.getMessage());
            }
        });
    }

    /** Runs the main looper until the n-th result came (workers post to it) and returns its JSON. */
    public JSONObject await(int n) throws Exception {
        // Gives up after 30 seconds of wall-clock time.
        long end = System.currentTimeMillis() + 30000;
        while (results.size() < n && System.currentTimeMillis() < end) {
            // idle runs what workers posted to the main looper; the short sleep lets the worker
            // threads progress between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (results.size() < n) {
            // The error lists every result received so far.
            throw new AssertionError("no result " + n + ", got " + results);
        }
        String r = results.get(n - 1);
        // n counts from 1, so await(1) reads results.get(0); cutting after the first space turns
        // "OK {...}" into the JSON text.
        return new JSONObject(r.substring(r.indexOf(' ') + 1));
    }
}
