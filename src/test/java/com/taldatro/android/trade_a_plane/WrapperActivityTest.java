/*
 * Robolectric tests for WrapperActivity: each test gets a fresh activity built from the package's
 * launch intent, takes its WebView and the WebViewClient set on it, then drives that client, the
 * activity's views and key events directly. The tests cover routing of links between the WebView
 * and other apps, certificate errors, refresh, back navigation and app-indexing reports. The
 * helpers assertHandedOn, sslErrorOn and pressBack hold the shared steps. The last test reads the
 * log under the AppIndex tag, because the AppIndex stub reports there.
 */
package com.taldatro.android.trade_a_plane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WrapperActivityTest {

    private Intent launch;
    private ActivityController<WrapperActivity> controller;
    private WrapperActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    @Before
    public void openApp() {
        Context app = RuntimeEnvironment.getApplication();
        // Resolving the launcher intent proves the manifest makes WrapperActivity the entry point,
        // which the first test checks.
        launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume, so the first page load and the app-indexing start
        // report have already happened before any test body runs.
        controller = Robolectric.buildActivity(WrapperActivity.class, launch).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        shadowWebView = shadowOf(webView);
        // Tests call this client's callbacks directly instead of loading real pages, so they test
        // only its decisions.
        client = shadowWebView.getWebViewClient();
    }

    @Test
    public void opensTheSiteInItsWebView() {
        assertEquals(WrapperActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(R.id.refreshBtn, activity.findViewById(R.id.refreshBtn).getId());
        assertEquals("https://www.listings-site.example?app=t", shadowWebView.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // A false return tells the WebView that the chrome client did not handle the alert, so the
        // default dialog is used.
        assertFalse(shadowWebView.getWebChromeClient().onJsAlert(webView, "u", "alert", null));
    }

    @Test
    public void phoneLinksOpenTheDialerWhenOneResolves() {
        assertHandedOn(Intent.ACTION_DIAL, "tel", "tel:5551234");
    }

    @Test
    public void mailLinksOpenAMailAppWhenOneResolves() {
        assertHandedOn(Intent.ACTION_SENDTO, "mailto", "mailto:sales@listings-site.example");
    }

    private void assertHandedOn(String action, String scheme, String url) {
        // With no app able to take the intent, the link is still consumed (true), but nothing is
        // started.
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        assertNull(shadowOf(activity).getNextStartedActivity());

        ComponentName app = new ComponentName("other.app", "other.app.Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // Registering an outside activity with a DEFAULT-category filter for this action and
        // scheme lets the same link resolve, so the second call must start it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);

        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, started.getAction());
        assertEquals(Uri.parse(url), started.getData());
    }

    @Test
    public void ownHostsStayInsideAndOtherLinksOpenOutside() {
        for (String host : new String[] {"www.listings-site.example", "dev.listings-site.example",
                "203.0.113.79", "203.0.113.15"}) {
            // False leaves the load to the WebView, so both named hosts and both addresses stay
            // inside the app.
            assertFalse(host, client.shouldOverrideUrlLoading(webView, "https://" + host + "/plane/1"));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/x"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://other.example/x"), started.getData());

        // With activity checking on, starting an intent that nothing resolves fails, yet the test
        // expects the market link to be consumed with nothing started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=other.app"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void certificateErrorsProceedOnlyOnOwnHosts() {
        assertEquals("proceed", sslErrorOn("https://dev.listings-site.example/page",
                "https://dev.listings-site.example/page"));
        assertEquals("cancel", sslErrorOn("https://other.example/page", "https://other.example/page"));
        assertEquals("cancel", sslErrorOn("https://www.listings-site.example/page",
                "https://other.example/ad.js"));
    }

    /**
     * A one-element array lets the anonymous handler record its outcome. It stays null if neither
     * proceed nor cancel is called.
     */
    private String sslErrorOn(String page, String url) {
        final String[] outcome = new String[1];
        // Loading the page first sets the WebView's current URL. The third case shows that an
        // own-host page is not enough when the failing URL is on another host.
        webView.loadUrl(page);
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void proceed() {
                outcome[0] = "proceed";
            }

            @Override
            public void cancel() {
                outcome[0] = "cancel";
            }
        }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", "c", "d"), url));
        return outcome[0];
    }

    @Test
    public void refreshClearsTheCacheAndReloads() {
        activity.findViewById(R.id.refreshBtn).performClick();
        assertTrue(shadowWebView.wasClearCacheCalled());
        // Exactly one reload per click, after the cache is cleared.
        assertEquals(1, shadowWebView.getReloadInvocations());
    }

    @Test
    public void backGoesBackInHistoryElseFinishes() {
        // Two entries make canGoBack true, so the first press must go back instead of finishing.
        shadowWebView.pushEntryToHistory("https://www.listings-site.example?app=t");
        shadowWebView.pushEntryToHistory("https://www.listings-site.example/plane/1");
        pressBack();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With history cleared there is nothing to go back to: the goBack count stays at 1 and the
        // activity finishes.
        webView.clearHistory();
        pressBack();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    private void pressBack() {
        // Both halves of the press are sent, so the test works whether the activity reacts on key
        // down or on key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void reportsThePageToAppIndexingWhileStarted() {
        // Stopping triggers the end report; the start report came from setup() in openApp.
        controller.pause().stop();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppIndex");
        // Expected text is Action.toString: type, then Thing as name and URL, then status. The
        // indexed URL is plain http without the app query, unlike the page loaded.
        String action = "http://schema.org/ViewAction Wrapper Page http://www.listings-site.example"
                + " http://schema.org/CompletedActionStatus";
        // Exactly two entries also rules out the stub's "ignored: client not connected" warnings,
        // so the client was connected at both start and end.
        assertEquals(2, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals("start " + action, logs.get(0).msg);
        assertEquals(Log.INFO, logs.get(1).type);
        assertEquals("end " + action, logs.get(1).msg);
    }
}
