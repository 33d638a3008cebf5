/*
 * Bridges WebView browser events to an Orchestrator host. Popup-window requests are parked on the
 * host for later completion, and JavaScript console errors are reported through the host's error
 * callback as TRError code 6004. A per-instance timestamp throttles these reports to one per
 * five-second window; errors dropped by the throttle are neither logged nor reported.
 */
package app.webview;

import android.os.Message;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.minolin.tapsdk.models.TRError;

public final class TRWebChromeClient extends WebChromeClient {

    /**
     * Time of the last reported error in milliseconds; starting at 0 means the first console error
     * falls outside the window and is reported.
     */
    public long lastErrorTime;

    public final int throttleMillis;

    public final Orchestrator host;

    public TRWebChromeClient(Orchestrator host) {
        this.host = host;
        this.throttleMillis = 5000;
    }

    @Override
    public boolean onCreateWindow(
        WebView view,
        boolean isDialog,
        boolean isUserGesture,
        Message resultMsg
    ) {
        Object obj = resultMsg != null ? resultMsg.obj : null;

        Log.d("WebChromeClient", "onCreateWindow, Message.obj is WebViewTransport: " + (obj instanceof WebView.WebViewTransport));

        // Returning true tells WebView that a new window will be supplied through resultMsg, so
        // the message is kept on the host; a later request overwrites any earlier pending one.
        host.pendingMessage = resultMsg;

        return true;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // A null message yields null, which never equals ERROR, so only non-null error-level
        // messages go on.
        if ((consoleMessage != null ? consoleMessage.messageLevel() : null) == ConsoleMessage.MessageLevel.ERROR) {
            long currentTime = System.currentTimeMillis();
            // Report JS errors at most once per throttle window
            if (currentTime - lastErrorTime > throttleMillis) {
                // The comparison is strict: with the last report at 10000, an error at 15000 is
                // dropped and one at 15001 is reported.
                lastErrorTime = currentTime;
                Log.e("WebChromeClient", "JS Error: " + consoleMessage.message());
                host.errorCallback.onError(new TRError(6004, "JS Error: " + consoleMessage.message()));
            }
        }

        // True marks every console message as handled, including non-error and throttled ones, so
        // WebView skips its default console logging.
        return true;
    }
}
