package br.com.talnobex.zchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class MainActivityTest extends BridgeTestCase {

    @Test
    public void launchBuildsTheBridgeWithTheAudioPluginAndLoadsTheApp() throws Exception {
        assertNotNull(bridge.getPlugin("ZChatAudio"));
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        // This is a minimal main-frame GET for the root URL, which shouldInterceptRequest answers
        // with the bundled page.
        WebResourceRequest page = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        WebResourceResponse served = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, page);
        String html = new String(served.getData().readAllBytes(), StandardCharsets.UTF_8);
        // The bundled page, with the bridge's script and the plugin's header injected.
        assertTrue(html.contains("<h1>ZChat</h1>"));
        assertTrue(html.contains("\"ZChatAudio\""));
    }

    @Test
    public void downloadOpensTheUrlInAnOutsideApp() {
        DownloadListener downloads = shadowOf(webView).getDownloadListener();
        // The arguments are url, user agent, content disposition, MIME type and length. The intent
        // checked below carries the url as its data.
        downloads.onDownloadStart("https://example.com/a.pdf", "agent", "attachment", "application/pdf", 10);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/a.pdf"), opened.getData());
        // A mask is used because other flags may also be set on the intent.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void downloadThatNoAppCanOpenIsIgnored() {
        // With activity checking on, starting an intent that no activity resolves throws instead
        // of being recorded. A null next activity therefore shows that the listener handled the
        // failure without starting anything.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(webView).getDownloadListener()
                .onDownloadStart("zchat-test://file", "agent", "attachment", "application/octet-stream", 10);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
