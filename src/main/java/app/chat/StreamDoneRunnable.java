/*
 * Builds and runs one call to window._aiStreamDone in the page. It passes the quoted callback id,
 * the done flag and status as literals, the HTML as Base64 text and the metadata as a quoted
 * string. The && guard makes it a no-op when the page lacks the handler, and any failure is
 * swallowed.
 */
package app.chat;

import com.xianji.qimen.MainActivity;

/** Tells the page that a stream has finished. */
public final class StreamDoneRunnable implements Runnable {
    public final JsBridge bridge;
    public final String callbackId;
    public final boolean done;
    public final int status;
    public final String html;
    public final String metadata;

    public StreamDoneRunnable(JsBridge bridge, String callbackId, boolean done, int status, String html, String metadata) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.done = done;
        this.status = status;
        this.html = html;
        this.metadata = metadata;
    }
    @Override
    public final void run() {
        MainActivity activity = bridge.activity;
        try {
            StringBuilder script = new StringBuilder();
            script.append("window._aiStreamDone&&window._aiStreamDone(")
                  .append(MainActivity.quoteJsonString(activity, callbackId))
                  .append(",")
                  .append(done)
                  .append(",")
                  .append(status)
                  .append(",'");
            String htmlText = html;
            if (htmlText == null) {
                htmlText = "";
            }
            // NO_WRAP Base64 keeps the HTML inside the single-quoted literal with no
            // escaping needed.
            script.append(android.util.Base64.encodeToString(htmlText.getBytes(java.nio.charset.StandardCharsets.UTF_8), android.util.Base64.NO_WRAP));
            script.append("',");
            String metadataJson = metadata;
            // Null metadata becomes an empty JavaScript string literal, so the call always has
            // five arguments. For example, done true, status 200 and no metadata end the script in
            // ,true,200,'…','').
            if (metadataJson == null) {
                metadataJson = "''";
            } else {
                metadataJson = MainActivity.quoteJsonString(activity, metadataJson);
            }
            script.append(metadataJson);
            script.append(")");
            activity.webView.evaluateJavascript(script.toString(), null);
        } catch (Exception ignored) {
        }
    }
}
