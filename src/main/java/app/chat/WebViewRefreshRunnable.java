/*
 * Restores or repaints a given WebView according to mode. Mode 0 resumes the view and its timers,
 * then forces layout and drawing both natively and inside the page. Mode 1 only requests layout
 * and invalidates, and any other mode only invalidates.
 */
package app.chat;

import android.webkit.WebView;

public final class WebViewRefreshRunnable implements Runnable {
    private static final int RESTORE_WEBVIEW = 0;
    private static final int REQUEST_LAYOUT = 1;

    public final int mode;
    public final WebView webView;

    public WebViewRefreshRunnable(WebView webView, int mode) {
        this.mode = mode;
        this.webView = webView;
    }

    @Override
    public final void run() {
        switch (mode) {
        case RESTORE_WEBVIEW:
        // Every step is guarded on its own, so a failure in one still lets the rest run.
        try {
            webView.onResume();
        } catch (Exception ignored) {
        }
        try {
            // WebView timers are process-wide, so this resumes JavaScript timers for every WebView
            // in the app, not only this one.
            webView.resumeTimers();
        } catch (Exception ignored) {
        }
        try {
            webView.setVisibility(android.view.View.INVISIBLE);
            webView.setVisibility(android.view.View.VISIBLE);
        } catch (Exception ignored) {
        }
        try {
            webView.requestLayout();
        } catch (Exception ignored) {
        }
        try {
            webView.invalidate();
        } catch (Exception ignored) {
        }
        try {
            webView.postInvalidateOnAnimation();
        } catch (Exception ignored) {
        }
        // Reading offsetHeight and offsetWidth requires current layout; the script's own try keeps
        // page errors inside the page, and the null callback drops the returned 1.
        try {
            // Forces a layout pass inside the page
            webView.evaluateJavascript(
                "(function(){try{var b=document.body||document.documentElement;if(b){void b.offsetHeight;void b.offsetWidth;}}catch(e){}return 1;})()",
                null);
        } catch (Exception ignored) {
        }
            break;
        case REQUEST_LAYOUT:
        try {
            webView.requestLayout();
            webView.invalidate();
        } catch (Exception ignored) {
        }
            break;
        default:
        try {
            webView.invalidate();
        } catch (Exception ignored) {
        }
            break;
        }
    }
}
