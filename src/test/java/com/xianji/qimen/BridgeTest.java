/*
 * Robolectric tests that call JsBridge and the chrome client the way the page would, then check
 * what lands on the clipboard, in the content resolver, in toasts and in the callbacks. Each test
 * starts from StartTest.mainScreen, so the activity already shows the WebView and has its bridge.
 * The bridge is called on the test's main thread, where runOnUiThread runs its runnable at once;
 * only work posted through mainHandler needs the looper idled before the asserts.
 */
package com.xianji.qimen;

import static com.xianji.qimen.StartTest.mainScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebChromeClient;

import app.chat.JsBridge;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Test
    public void copiesRichAndPlainText() {
        MainActivity activity = mainScreen().get();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // runOnUiThread runs inline here, so the clipboard is already set when the next line reads
        // it.
        activity.bridge.copyRichText("标题", "<h1>标题</h1>");
        ClipData clip = clipboard.getPrimaryClip();
        assertTrue(clip.getDescription().hasMimeType("text/html"));
        assertEquals("<h1>标题</h1>", clip.getItemAt(0).getHtmlText());
        assertEquals("标题", clip.getItemAt(0).getText().toString());
        activity.bridge.copyText("纯文本");
        assertEquals("text/plain", clipboard.getPrimaryClip().getDescription().getMimeType(0));
        assertEquals("纯文本", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Only the latest toast is checked, which is the one from copyText.
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savesADocumentWhereTheUserPicks() {
        MainActivity activity = mainScreen().get();
        ShadowActivity shadow = shadowOf(activity);
        // Base64.DEFAULT ends the encoding with a line break, which Base64.decode in saveFile
        // accepts.
        activity.bridge.saveFile("报告.docx", "application/msword", Base64.encodeToString("内容".getBytes(), Base64.DEFAULT));
        // The started intent is a chooser: the save intent inside its EXTRA_INTENT carries the
        // MIME type and the file name as its title.
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(2027, picker.requestCode);
        Intent save = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/msword", save.getType());
        assertEquals("报告.docx", save.getStringExtra(Intent.EXTRA_TITLE));
        Uri chosen = Uri.parse("content://documents/报告.docx");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Registers a stream for the chosen URI, so the write in onActivityResult lands in
        // written.
        shadowOf(activity.getContentResolver()).registerOutputStream(chosen, written);
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        assertArrayEquals("内容".getBytes(), written.toByteArray());
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());

        // A cancelled second save has to drop the pending bytes and leave the first file's
        // contents untouched.
        activity.bridge.saveFile("b.txt", "text/plain", Base64.encodeToString("b".getBytes(), Base64.DEFAULT));
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(activity.pendingSaveData);
        assertArrayEquals("内容".getBytes(), written.toByteArray());
    }

    @Test
    public void savesAScreenshotToTheGallery() {
        MainActivity activity = mainScreen().get();
        activity.bridge.saveScreenshot();
        // saveScreenshot itself ran inline, but its success message was posted through
        // mainHandler, so the looper must idle before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("image/png", insert.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("截屏已保存到相册", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answersTheFileAndLocationPrompts() {
        MainActivity activity = mainScreen().get();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        List<Uri[]> files = new ArrayList<>();
        // Returning true claims the prompt; files::add is the callback that onActivityResult
        // answers.
        assertTrue(chrome.onShowFileChooser(activity.webView, files::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2026, chooser.requestCode);
        Uri picked = Uri.parse("content://documents/a.pdf");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The second chooser is cancelled, so its callback must receive null.
        chrome.onShowFileChooser(activity.webView, files::add, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Uri[]{picked}, files.get(0));
        assertNull(files.get(1));

        List<String> answers = new ArrayList<>();
        // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED; each round sends one result, so
        // the answers come back as true and then false.
        for (int result : new int[]{0, -1}) {
            chrome.onGeolocationPermissionsShowPrompt("https://webapp-local.example", (origin, allow, retain) -> answers.add(origin + " " + allow));
            assertEquals(2031, shadowOf(activity).getLastRequestedPermission().requestCode);
            activity.onRequestPermissionsResult(2031, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, new int[]{result});
        }
        assertEquals(List.of("https://webapp-local.example true", "https://webapp-local.example false"), answers);
    }

    @Test
    public void redrawsTheWebViewWhenTheAppComesBack() {
        ActivityController<MainActivity> controller = mainScreen();
        MainActivity activity = controller.get();
        // Pausing and resuming runs onResume, whose refresh runnables wait on mainHandler until
        // the looper is idled.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity.webView).wasOnResumeCalled());
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("offsetHeight"));
    }
}
