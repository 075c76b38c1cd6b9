/*
 * Keeps the WebView on three allowed HTTPS origins and sends every other link to an external app.
 * It refuses pages with certificate errors and recreates the activity when the renderer process
 * dies.
 */
package app.chat;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.xianji.qimen.MainActivity;

public final class QimenWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public QimenWebViewClient(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling makes any certificate error end the load, with no way to proceed past it.
        handler.cancel();
    }
    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        try {
            Toast.makeText(activity, "正在重新加载…", Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
        try {
            activity.recreate();
        } catch (Exception ignored) {
        }
        // Returning true reports the crash as handled so the app process is not killed, and
        // recreate builds a new activity and WebView.
        return true;
    }
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null) {
            return true;
        }
        try {
            Uri lowerUrl = Uri.parse(url.toLowerCase(java.util.Locale.US));
            String host = lowerUrl.getHost();
            // The URL is lower-cased with a fixed locale so the scheme and host tests ignore case,
            // and false lets the WebView load the page itself.
            if ("https".equals(lowerUrl.getScheme()) && ("webapp-local.example".equals(host) || "app-portal.example".equals(host) || "www.app-portal.example".equals(host))) {
                return false;
            }
        } catch (Exception ignored) {
            return true;
        }
        // Any other URL is handed to an external app
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception ignored) {
        }
        return true;
    }
}
