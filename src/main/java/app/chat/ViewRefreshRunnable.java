/*
 * Mode 0 makes MainActivity's WebView redraw on the current thread. Any other mode starts a new
 * thread running InstallRunnable mode 2, the integrity check whose result returns through
 * UpdateCheckRunnable.
 */
package app.chat;

import com.xianji.qimen.MainActivity;

public final class ViewRefreshRunnable implements Runnable {
    private static final int REFRESH_WEBVIEW = 0;

    public final int mode;
    public final MainActivity activity;

    public ViewRefreshRunnable(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
        case REFRESH_WEBVIEW:
        try {
            if (activity.webView != null) {
                // Each call has its own try so one failing step does not skip the later ones, and
                // a null webView is skipped entirely.
                try {
                    // Hiding and re-showing the view, then resuming it and requesting layout and
                    // invalidation, forces a fresh draw.
                    activity.webView.setVisibility(android.view.View.INVISIBLE);
                    activity.webView.setVisibility(android.view.View.VISIBLE);
                } catch (Exception ignored) {
                }
                try {
                    activity.webView.onResume();
                } catch (Exception ignored) {
                }
                try {
                    activity.webView.requestLayout();
                } catch (Exception ignored) {
                }
                try {
                    activity.webView.invalidate();
                } catch (Exception ignored) {
                }
                activity.webView.postInvalidateOnAnimation();
            }
        } catch (Exception ignored) {
        }
            break;
        default:
            Thread thread = new Thread(new InstallRunnable(this, 2));
            thread.start();
            break;
        }
    }
}
