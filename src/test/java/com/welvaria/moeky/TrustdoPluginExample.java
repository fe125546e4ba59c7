/*
 * Runs doOCRBiz once through CordovaHost against a ZfServiceStandin and prints the first callback
 * result. HttpUtils.BASE_URL is pointed at the service before the host is built, so the plugin's
 * requests reach it. The service is stopped in finally, even when the wait fails.
 */
package com.welvaria.moeky;

import com.zf.safe.standin.ZfServiceStandin;
import com.zf.safe.utils.HttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example (README): Cordova's part for the plugin under Robolectric. A CordovaActivity, the plugin
 * registered and initialized by its plugin manager, execute("doOCRBiz", [account, licence JSON])
 * against the HTTP service stand-in, and the callback's JSON printed.
 */
@RunWith(RobolectricTestRunner.class)
public class TrustdoPluginExample {

    @Test
    public void run() throws Exception {
        ZfServiceStandin service = new ZfServiceStandin(0);
        HttpUtils.BASE_URL = service.baseUrl();
        try {
            CordovaHost host = new CordovaHost();
            // The arguments form a JSON array of the account and a licence JSON string nested
            // inside it, hence the double escaping for Java and for JSON.
            host.execute("doOCRBiz", "[\"acct-example\", \"{\\\"cn\\\":\\\"示例有限公司\\\",\\\"ou\\\":\\\"91110000MA0000000X\\\"}\"]");
            // Blocks until the first result arrives or throws after 30 seconds.
            host.await(1);
            System.out.println("doOCRBiz -> " + host.results.get(0));
        } finally {
            service.stop();
        }
    }
}
