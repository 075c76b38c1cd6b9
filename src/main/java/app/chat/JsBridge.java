/*
 * The page's bridge, added to MainActivity's WebView as window.QimenApp. Each method is called on
 * the WebView's script thread and posts its work to the UI thread.
 */
package app.chat;

import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.xianji.qimen.MainActivity;

/**
 * Holds only the activity: each bridge method either sets fields on it, starts its background
 * request, or posts a runnable with runOnUiThread, so work that touches views runs on the UI
 * thread.
 */
public final class JsBridge {
    public final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }
    @JavascriptInterface
    public final void copyRichText(String text, String html) {
        activity.runOnUiThread(new ClipboardScriptRunnable(this, text, html, 0));
    }
    @JavascriptInterface
    public final void copyText(String text) {
        activity.runOnUiThread(new DocumentActionRunnable(this, text, 2));
    }
    @JavascriptInterface
    public final void saveFile(String fileName, String mimeType, String base64Data) {
        // The name and decoded bytes are left on the activity before the picker is posted, because
        // onActivityResult for request 2027 reads pendingSaveData once the user has picked a
        // place; a second saveFile before that answer replaces them.
        activity.pendingFileName = fileName;
        activity.pendingSaveData = Base64.decode(base64Data, Base64.DEFAULT);
        activity.runOnUiThread(new DocumentActionRunnable(this, mimeType, 1));
    }
    @JavascriptInterface
    public final void saveScreenshot() {
        // saveScreenshot reads the content view's size and draws it, so it has to run on the UI
        // thread.
        activity.runOnUiThread(activity::saveScreenshot);
    }
    @JavascriptInterface
    public final void startUpdate(String apkUrl) {
        activity.runOnUiThread(new DocumentActionRunnable(this, apkUrl, 0));
    }
    @JavascriptInterface
    public final void openInstallSettings() {
        activity.runOnUiThread(new MessageRunnable(this, 1));
    }
    @JavascriptInterface
    public final void request(String callbackId, String url, String body, boolean stream) {
        // Not posted: startBackgroundRequest does its network work on a new thread, and with no
        // handler the answer goes back to the page under callbackId.
        activity.startBackgroundRequest(url, body, callbackId, null, stream);
    }
}
