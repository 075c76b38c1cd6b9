/*
 * Robolectric tests of the start flow: which screen shows before and after activation, the
 * repeating integrity check, the activation form's input checks against a stub HTTPS server, and
 * the WebView client's rules for links, SSL errors and a lost renderer. mainScreen and await are
 * shared with BridgeTest. Activation is stored in shared preferences, which last for one test, so
 * mainScreen's second build starts straight on the WebView.
 */
package com.xianji.qimen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.chat.JsBridge;
import app.chat.QimenWebViewClient;
import app.chat.ResultHandler;

import com.sun.net.httpserver.HttpsServer;
import stubs.ActivationServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** Activates the way a successful answer does, then starts the app again. */
    static ActivityController<MainActivity> mainScreen() {
        // The first build is a fresh install and so shows the form; running a ResultHandler with
        // status 200 and ok true writes ACTIVATED, which the second build's onCreate then reads.
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        ResultHandler answer = new ResultHandler(login, new Button(login), 1);
        answer.status = 200;
        answer.body = "{\"ok\":true}";
        answer.run();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Lets background threads post to the main thread until done holds, or 10 s pass. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of a 50 ms sleep followed by a looper idle, about 10 s, so background
        // threads can post; the final assert fails the test if done still does not hold.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static ViewGroup content(MainActivity activity) {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void showsActivationUntilActivatedThenTheWebApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup form = (ViewGroup) content(activity).getChildAt(0);
        // Children by index: 0 title, 1 phone, 2 code, 3 button, the order in which
        // showLoginScreen adds them.
        assertTrue(form.getChildAt(1) instanceof EditText);
        assertEquals("立即激活", ((Button) form.getChildAt(3)).getText().toString());

        MainActivity main = mainScreen().get();
        assertEquals(main.webView, content(main).getChildAt(0));
        assertEquals("https://webapp-local.example/", shadowOf(main.webView).getLastLoadedUrl());
        assertTrue(main.webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(main.webView).getJavascriptInterface("QimenApp") instanceof JsBridge);
    }

    @Test
    public void integrityCheckRepeatsAndShowsTheTamperScreenWhenItFails() throws Exception {
        MainActivity activity = mainScreen().get();
        // Waits until a delayed task is queued on the main looper before any time is advanced.
        await(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        assertEquals(activity.webView, content(activity).getChildAt(0));
        // Setting the debuggable flag makes checkTrusted fail, so the check run 5 s later has to
        // switch to the tamper screen.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> content(activity).getChildAt(0) instanceof TextView);
        assertTrue(((TextView) content(activity).getChildAt(0)).getText().toString().contains("篡改"));
    }

    @Test
    public void activationChecksInputAndShowsTheServersRefusal() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup form = (ViewGroup) content(activity).getChildAt(0);
        EditText phone = (EditText) form.getChildAt(1);
        EditText code = (EditText) form.getChildAt(2);
        Button button = (Button) form.getChildAt(3);
        // Ten digits fails the length check first; the next try has eleven digits padded with
        // spaces, which passes, so the blank code is what gets reported.
        phone.setText("1380013800");
        code.setText("1234");
        button.performClick();
        assertEquals("请输入11位手机号", ShadowToast.getTextOfLatestToast());
        phone.setText(" 13800138000 ");
        code.setText(" ");
        button.performClick();
        assertEquals("请输入短信验证码", ShadowToast.getTextOfLatestToast());
        assertTrue(button.isEnabled());

        // The stub server refuses this number: while the request runs the button is locked with
        // 正在激活…, then ResultHandler shows the server's msg, restores the label and stays on the
        // same form.
        HttpsServer server = ActivationServer.start();
        try {
            code.setText("1234");
            button.performClick();
            assertFalse(button.isEnabled());
            assertEquals("正在激活…", button.getText().toString());
            await(button::isEnabled);
            assertEquals("手机号 13800138000 未获授权，激活失败", ShadowToast.getTextOfLatestToast());
            assertEquals("立即激活", button.getText().toString());
            assertTrue(content(activity).getChildAt(0) == form);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void staysOnTheAppsOwnSites() {
        MainActivity activity = mainScreen().get();
        QimenWebViewClient client = (QimenWebViewClient) shadowOf(activity.webView).getWebViewClient();
        // Host matching ignores case and accepts a www subdomain of the portal; false means the
        // WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "HTTPS://www.App-Portal.example/help"));
        // Any other host returns true and is handed to an ACTION_VIEW intent instead.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://other.example/page"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://other.example/page", intent.getDataString());
        // A host that only begins with the app's domain, or carries it as user info before the @,
        // still counts as foreign.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://webapp-local.example.other.example/"));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://app-portal.example@other.example/"));

        boolean[] cancelled = {false};
        // The SSL error is answered by cancel, so the load does not go ahead.
        client.onReceivedSslError(activity.webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);

        // Returning true keeps the app running after the renderer is lost, and the client shows a
        // reloading toast.
        assertTrue(client.onRenderProcessGone(activity.webView, null));
        assertEquals("正在重新加载…", ShadowToast.getTextOfLatestToast());
    }
}
