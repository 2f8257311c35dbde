/*
 * Wraps the listings website in a full-screen WebView and routes every link the page opens.
 * onCreate loads the start page with JavaScript and DOM storage on, then installs a client that
 * keeps links on four fixed hosts inside the WebView and sends tel:, mailto: and all other links
 * to outside apps. A refresh button clears the cache and reloads, and the Back key walks the
 * WebView history before leaving the activity. The GoogleApiClient built in onCreate is connected
 * in onStart and disconnected in onStop, around an app-indexing view action for the home page.
 */
package com.taldatro.android.trade_a_plane;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

public class WrapperActivity extends AppCompatActivity {

    private static final String TAG = "WrapperActivity";

    /**
     * Set from the layout in onCreate; onKeyDown and the refresh listener read it, so they rely on
     * onCreate having run first.
     */
    private WebView webView;
    private ImageButton refreshBtn;
    /**
     * Built in onCreate but only connected in onStart and disconnected in onStop.
     */
    private GoogleApiClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wrapper);

        webView = findViewById(R.id.webView);
        webView.loadUrl("https://www.listings-site.example?app=t");
        WebSettings webSettings = webView.getSettings();

        // Scripts need JavaScript on, and the DOM storage flag gives them localStorage and
        // sessionStorage.
        webSettings.setJavaScriptEnabled(true);

        webSettings.setDomStorageEnabled(true);

        // The alert override only calls super, so JavaScript alerts keep the WebView's default
        // handling.
        webView.setWebChromeClient(new WebChromeClient()
        {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

        });

        webView.setWebViewClient(new WebViewClient() {

            // Returning true tells the WebView not to load the URL itself; false lets it load.
            // Checks run in order: tel:, then mailto:, then host.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, url);

                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call; true is returned even when no dialer exists, so the page never navigates
                // to the tel: URL.
                if(url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    // Start an activity only if one resolves
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    return true;
                }else if(url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse(url));
                    // Start an activity only if one resolves
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    return true;
                }else {
                    if ("www.listings-site.example".equals(Uri.parse(url).getHost()) ||
                            "dev.listings-site.example".equals(Uri.parse(url).getHost()) ||
                            "203.0.113.79".equals(Uri.parse(url).getHost()) ||
                            "203.0.113.15".equals(Uri.parse(url).getHost())) {
                        // This is my website, so do not override; let my WebView load
                        // the page
                        return false;
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            // startActivity throws ActivityNotFoundException when no app can view
                            // the URI; catching it leaves the WebView on its current page.
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No app handles this link, so nothing opens
                        }
                        return true;
                    }
                }
            }


            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // This is the URL of the resource that failed, which may be an image or script
                // rather than the page itself.
                String new_error_url = error.getUrl();
                Log.d(TAG, new_error_url);

                if (Uri.parse(new_error_url).getHost().equals("www.listings-site.example") ||
                        Uri.parse(new_error_url).getHost().equals("dev.listings-site.example") ||
                        Uri.parse(new_error_url).getHost().equals("203.0.113.79") ||
                        Uri.parse(new_error_url).getHost().equals("203.0.113.15")) {
                    // Only requests to my own hosts continue despite the SSL error
                    handler.proceed();
                } else {
                    handler.cancel();
                }
            }
        });



        refreshBtn = findViewById(R.id.refreshBtn);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true also deletes cached files on disk, so reload fetches everything
                // again from the network.
                webView.clearCache(true);
                webView.reload();
            }
        });

        // Only builds the client; connecting waits for onStart.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // Returning true consumes the key, so the activity stays open while there is history.
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, url);

            if(url.contains("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url));
                // Start an activity only if one resolves
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
                return true;
            }else if(url.contains("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(url));
                // Start an activity only if one resolves
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
                return true;
            }else {
                if ("www.listings-site.example".equals(Uri.parse(url).getHost()) ||
                        "dev.listings-site.example".equals(Uri.parse(url).getHost()) ||
                        "203.0.113.79".equals(Uri.parse(url).getHost()) ||
                        "203.0.113.15".equals(Uri.parse(url).getHost())) {
                    // This is my website, so do not override; let my WebView load
                    // the page
                    return false;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Decides by the host of the page the WebView is showing, not by the URL of the
            // failing resource.
            String new_error_url = view.getUrl().toString();
            Log.d(TAG, new_error_url);

            if (Uri.parse(new_error_url).getHost().equals("www.listings-site.example") ||
                    Uri.parse(new_error_url).getHost().equals("dev.listings-site.example") ||
                    Uri.parse(new_error_url).getHost().equals("203.0.113.79") ||
                    Uri.parse(new_error_url).getHost().equals("203.0.113.15")) {
                // Only pages of my own hosts continue despite the SSL error
                handler.proceed();
            } else {
                handler.cancel();
            }
        }
    }


    /**
     * A new Action is built on every call; onStart and onStop each build one, so start and end
     * describe the same completed view of the home page.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Wrapper Page")
                .setUrl(Uri.parse("http://www.listings-site.example"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        client.connect();
        // Runs right after connect is requested, inside the same connect and disconnect pair as
        // the end call in onStop.
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        // Ends the view before disconnecting, the reverse of the order in onStart.
        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }
}
