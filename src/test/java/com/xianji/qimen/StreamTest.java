/*
 * Robolectric tests that check how the app's bridge streams an HTTP answer back to the page. A
 * local HTTP server sends its body in separately flushed pieces, and calls() swaps in a WebView
 * that records each script the app evaluates instead of running it. Each recorded script is parsed
 * with CALL and its Base64 text decoded, so the assertions compare readable strings. calls() must
 * run before bridge.request so that no script reaches a real WebView.
 */
package com.xianji.qimen;

import static com.xianji.qimen.StartTest.await;
import static com.xianji.qimen.StartTest.mainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamTest {
    /**
     * Groups: 1 is Delta or Done, 2 the quoted request id, 3 an optional word such as true, 4
     * optional digits such as a status, 5 the Base64 text in single quotes, 6 any trailing
     * argument.
     */
    private static final Pattern CALL = Pattern.compile("window\\._aiStream(Delta|Done)\\((\"\\w+\"),?(\\w*),?(\\d*),'([^']*)'(?:,(.*))?\\)");

    /** The page's side: each call the app evaluates, with its Base64 text decoded. */
    private static List<String> calls(MainActivity activity) {
        List<String> calls = new ArrayList<>();
        activity.webView = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                Matcher call = CALL.matcher(script);
                // A script that does not match fails the test, with the script as the message.
                assertTrue(script, call.find());
                String text = new String(Base64.decode(call.group(5), Base64.DEFAULT), StandardCharsets.UTF_8);
                // Empty groups 3 and 4 leave runs of spaces, and a missing group 6 prints as
                // "null", which is why a Delta reads as `Delta "c1"   你好 null`.
                calls.add(call.group(1) + " " + call.group(2) + " " + call.group(3) + " " + call.group(4) + " " + text + " " + call.group(6));
            }
        };
        return calls;
    }

    @Test
    public void streamsTheAnswerToThePage() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> received = new ArrayList<>();
        server.createContext("/chat", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of 0 sends the body chunked with no fixed size, so the pieces can arrive
            // one at a time.
            exchange.sendResponseHeaders(200, 0);
            OutputStream output = exchange.getResponseBody();
            for (String piece : new String[]{"你好", "，世界", "!"}) {
                output.write(piece.getBytes(StandardCharsets.UTF_8));
                output.flush();
                try {
                    // The pause keeps the pieces apart, so the app reports each one as its own
                    // Delta.
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                }
            }
            exchange.close();
        });
        server.start();
        try {
            MainActivity activity = mainScreen().get();
            List<String> calls = calls(activity);
            activity.bridge.request("c1", "http://127.0.0.1:" + server.getAddress().getPort() + "/chat", "{\"q\":1}", true);
            // Three Deltas plus one Done.
            await(() -> calls.size() == 4);
            assertEquals(List.of("Delta \"c1\"   你好 null", "Delta \"c1\"   ，世界 null", "Delta \"c1\"   ! null", "Done \"c1\" true 200 你好，世界! ''"), calls);
            assertEquals(List.of("{\"q\":1}"), received);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void tellsThePageWhenNoAnswerCame() throws Exception {
        MainActivity activity = mainScreen().get();
        List<String> calls = calls(activity);
        // Nothing is expected to listen on loopback port 1, so the request fails before any
        // answer.
        activity.bridge.request("c2", "http://127.0.0.1:1/chat", "{}", false);
        await(() -> calls.size() == 1);
        // With no answer the Done carries false, status 0 and empty text (hence the double space),
        // followed by the quoted error.
        assertTrue(calls.get(0), calls.get(0).startsWith("Done \"c2\" false 0  \"Connection refused"));
    }
}
