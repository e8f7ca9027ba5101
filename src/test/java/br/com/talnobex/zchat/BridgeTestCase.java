/*
 * Base class for the Robolectric tests. Before each test it builds MainActivity fully and keeps
 * its controller, activity, Capacitor bridge and WebView in fields for subclasses. call() sends a
 * plugin method through the same JavaScript interface the page uses, waits for the bridge to
 * handle it, and parses the reply the bridge evaluated in the WebView.
 */
package br.com.talnobex.zchat;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the device would, with the WebView provider that a device has. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTestCase.DeviceServiceWorkerController.class)
public abstract class BridgeTestCase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected Bridge bridge;
    protected WebView webView;

    @Before
    public void launch() {
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "120.0.6099.230";
        // This is set before setup(), which runs the activity through create, start and resume, so
        // startup already sees this WebView package.
        ShadowWebView.setCurrentWebViewPackage(provider);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        webView = bridge.getWebView();
    }

    /** Posts a plugin call as native-bridge.js does and returns the data that the call resolves with. */
    protected JSONObject call(String method, String options) throws Exception {
        MessageHandler js = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // The options text is spliced in raw, so it must be a JSON object literal such as
        // {"on":true}. The callback id is the same on every call, which works because only the
        // latest reply is read.
        js.postMessage("{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"ZChatAudio\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        CountDownLatch done = new CountDownLatch(1);
        // This task is queued on the bridge's executor after the posted message, so the latch
        // opens only once that message has been dispatched.
        bridge.execute(done::countDown);
        done.await();
        // Replies are evaluated on the main thread, so the main looper is drained before the reply
        // is read.
        shadowOf(getMainLooper()).idle();
        String reply = shadowOf(webView).getLastEvaluatedJavascript();
        // This keeps the text between the first '(' and the last ')'. For example,
        // fn({"data":{"setOk":true}}) yields {"setOk":true}. The result is null when the reply has
        // no data object.
        return new JSONObject(reply.substring(reply.indexOf('(') + 1, reply.lastIndexOf(')'))).optJSONObject("data");
    }

    /** The device's service worker controller, which Robolectric does not provide. */
    @Implements(ServiceWorkerController.class)
    public static class DeviceServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // The returned controller has null settings and ignores any client set on it, which
            // lets startup get past the service worker controller.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }
}
