/*
 * Mode 0 puts text and html on the clipboard as one HTML item with a plain-text fallback. Any
 * other mode forwards a stream chunk to the page by calling window._aiStreamDelta through
 * evaluateJavascript. In that mode, text is the quoted token and html is the chunk.
 */
package app.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import com.xianji.qimen.MainActivity;

public final class ClipboardScriptRunnable implements Runnable {
    private static final int COPY_DOCUMENT = 0;

    public final int mode;
    public final JsBridge bridge;
    public final String text;
    public final String html;

    public ClipboardScriptRunnable(JsBridge bridge, String text, String html, int mode) {
        this.mode = mode;
        this.bridge = bridge;
        this.text = text;
        this.html = html;
    }

    @Override
    public final void run() {
        switch (mode) {
        case COPY_DOCUMENT:
    {
        Context context = bridge.activity;
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        String plain = text;
        if (plain == null) {
            plain = "";
        }
        String htmlContent = html;
        if (htmlContent == null) {
            htmlContent = "";
        }
        // Null parts become empty strings, and listing both MIME types lets an app that accepts
        // HTML keep the formatting while others paste the plain text.
        ClipData.Item item = new ClipData.Item(plain, htmlContent);
        clipboard.setPrimaryClip(new ClipData("示例应用", new String[]{"text/html", "text/plain"}, item));
        Toast.makeText(context, "已复制，可粘贴到Word", Toast.LENGTH_SHORT).show();
        break;
    }
        default:
    {
        // Passes a Base64-encoded stream chunk to the page
        MainActivity activity = bridge.activity;
        try {
            StringBuilder script = new StringBuilder();
            // The && guard turns the call into a no-op when the page has not defined the handler.
            script.append("window._aiStreamDelta&&window._aiStreamDelta(")
                  .append(MainActivity.quoteJsonString(activity, text))
                  .append(",'");
            String value = html;
            if (value == null) {
                value = "";
            }
            // With NO_WRAP the Base64 alphabet has no quotes or line breaks, so any UTF-8 chunk fits
            // inside the single-quoted JavaScript literal without escaping.
            script.append(android.util.Base64.encodeToString(value.getBytes(java.nio.charset.StandardCharsets.UTF_8), android.util.Base64.NO_WRAP));
            script.append("')");
            activity.webView.evaluateJavascript(script.toString(), null);
        } catch (Exception ignored) {
        }
        break;
    }
        }
    }
}
