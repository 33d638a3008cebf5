/*
 * Forwards WebView load failures to the Orchestrator host's error callback as TRError code 1004
 * and logs each page start. HTTP error responses and resource load errors share that code, so they
 * differ only in message text.
 */
package app.webview;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.minolin.tapsdk.models.TRError;

public final class TRWebViewClient extends WebViewClient {

    public final Orchestrator host;

    public TRWebViewClient(Orchestrator host) {
        this.host = host;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Log.i("WebView", "Load url: " + url);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        Log.e("WebView", "onReceivedHttpError: " + errorResponse);
        // WebView calls this for error statuses on any resource, not only the main page, so one
        // page load can produce several reports.
        host.errorCallback.onError(new TRError(1004, "onReceivedHttpError: " + errorResponse));
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // A missing error or description falls back to "Unknown error", so the toString call below
        // never runs on null.
        CharSequence description = error != null ? error.getDescription() : null;
        if (description == null) {
            description = "Unknown error";
        }
        Log.e("WebView", "onReceivedError: " + description);
        host.errorCallback.onError(new TRError(1004, description.toString()));
    }
}
