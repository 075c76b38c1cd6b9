/*
 * The app's one screen. Until this install is activated it shows the activation form; after that a
 * WebView on the web app, with the page's JsBridge, and an integrity check that repeats every 5 s.
 * It also runs the background requests and takes the results of the file, save and location
 * requests that the WebView clients and runnables start.
 */
package com.xianji.qimen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.chat.ClipboardScriptRunnable;
import app.chat.JsBridge;
import app.chat.LoginClickListener;
import app.chat.MessageRunnable;
import app.chat.QimenChromeClient;
import app.chat.QimenWebViewClient;
import app.chat.ResultHandler;
import app.chat.RoundedBackgroundDrawable;
import app.chat.StreamDoneRunnable;
import app.chat.ViewRefreshRunnable;
import app.chat.WebViewRefreshRunnable;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The public fields are state shared with the app.chat clients and runnables: a prompt or save
 * stores its callback or data here, and the matching result method uses it and then clears it.
 */
public class MainActivity extends Activity {
    /** The preferences that keep the device code and the activation. */
    public static final String PREFS = "qimen";
    /** The key under PREFS that ResultHandler sets once the server accepts the activation. */
    public static final String ACTIVATED = "activated";
    /**
     * ResultHandler puts this label back after a failed activation, so the button reads as it did
     * when the form was first built.
     */
    public static final String LOGIN_LABEL = "立即激活";

    public WebView webView;
    public JsBridge bridge;
    public Handler mainHandler;
    /**
     * Set when the main screen starts the integrity check; showTamperScreen and onDestroy set it
     * back to null.
     */
    public Runnable licenseCheckTask;
    /**
     * A random UUID made on the first start and kept in PREFS, so it stays the same on every later
     * launch while the app's data is kept.
     */
    public String deviceCode;
    public String pendingFileName;
    public byte[] pendingSaveData;
    /**
     * The WebView's file-chooser callback; answered and cleared when request 2026 returns.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Stored with geoOrigin when the page asks for location; onRequestPermissionsResult answers it
     * and clears it.
     */
    public GeolocationPermissions.Callback geoPermissionCallback;
    public String geoOrigin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made before either screen is built, because the integrity check, the refresh runnables
        // and the background results are all posted through this handler.
        mainHandler = new Handler(Looper.getMainLooper());
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        deviceCode = prefs.getString("deviceCode", null);
        // First run only: no stored code, so a new one is made and saved with apply, which writes
        // in the background.
        if (deviceCode == null) {
            deviceCode = UUID.randomUUID().toString();
            prefs.edit().putString("deviceCode", deviceCode).apply();
        }
        // Only the ACTIVATED flag picks the screen; after a good answer ResultHandler calls
        // showMainScreen on this same activity without a restart.
        if (prefs.getBoolean(ACTIVATED, false)) {
            showMainScreen();
        } else {
            showLoginScreen();
        }
    }

    /**
     * Builds the form in code, adding title, phone field, code field and button in that order, so
     * they sit at children 0 to 3; the tests find the fields by these indexes.
     */
    public void showLoginScreen() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.rgb(15, 23, 42));
        layout.setPadding(dp(24), dp(48), dp(24), dp(24));
        TextView title = new TextView(this);
        title.setText("设备激活");
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        title.setGravity(Gravity.CENTER);
        layout.addView(title);
        EditText phoneInput = addField(layout, "手机号", InputType.TYPE_CLASS_PHONE);
        EditText codeInput = addField(layout, "短信验证码", InputType.TYPE_CLASS_NUMBER);
        Button button = new Button(this);
        button.setText(LOGIN_LABEL);
        button.setTextColor(Color.WHITE);
        button.setBackground(new RoundedBackgroundDrawable(this, 2));
        // The listener gets both fields and the button so it can check the input and lock the
        // button while the request runs.
        button.setOnClickListener(new LoginClickListener(this, phoneInput, codeInput, button));
        layout.addView(button, row());
        setContentView(layout);
    }

    private EditText addField(LinearLayout layout, String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setTextColor(Color.WHITE);
        field.setHintTextColor(Color.rgb(148, 163, 184));
        field.setBackground(new RoundedBackgroundDrawable(this, 1));
        field.setPadding(dp(12), 0, dp(12), 0);
        layout.addView(field, row());
        return field;
    }

    /**
     * Full width, 48 dp high with 24 dp above; each call returns a new params object for one view.
     */
    private LinearLayout.LayoutParams row() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        params.topMargin = dp(24);
        return params;
    }

    /**
     * Replaces whatever the content view holds with a new WebView; each call builds a fresh one
     * with a fresh bridge.
     */
    public void showMainScreen() {
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        webView.setWebViewClient(new QimenWebViewClient(this));
        webView.setWebChromeClient(new QimenChromeClient(this));
        bridge = new JsBridge(this);
        // Registered before loadUrl, so the first page loaded already finds window.QimenApp.
        webView.addJavascriptInterface(bridge, "QimenApp");
        setContentView(webView);
        webView.loadUrl("https://webapp-local.example/");
        // The check is posted to run at once; licenseCheckTask keeps the reference that
        // showTamperScreen and onDestroy null out.
        licenseCheckTask = new ViewRefreshRunnable(this, 1);
        mainHandler.post(licenseCheckTask);
    }

    public void showTamperScreen() {
        // Clears the stored check reference first, then swaps the whole content view for the
        // message.
        licenseCheckTask = null;
        TextView message = new TextView(this);
        message.setText("检测到应用已被篡改，请到官网 app-portal.example 下载正版");
        message.setTextColor(Color.WHITE);
        message.setBackgroundColor(Color.rgb(15, 23, 42));
        message.setGravity(Gravity.CENTER);
        message.setPadding(dp(24), 0, dp(24), 0);
        setContentView(message);
    }

    /**
     * Scales by the screen density and rounds: at density 2.75, dp(24) = round(66.0) = 66 and
     * dp(48) = round(132.0) = 132.
     */
    public int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted, not run, so both runnables run after onResume returns; the refresh runnable is
        // handed webView as it is at that moment, which is null while the activation form shows.
        // After a pause and resume the test sees the WebView resumed and a script reading
        // offsetHeight evaluated.
        mainHandler.post(new WebViewRefreshRunnable(webView, 0));
        mainHandler.post(new ViewRefreshRunnable(this, 0));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation and other configuration changes reach this method instead of a restart only
        // when the manifest declares them; the WebView is then refreshed after the change is
        // applied.
        mainHandler.post(new WebViewRefreshRunnable(webView, 1));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mainHandler.post(new WebViewRefreshRunnable(webView, 2));
    }

    @Override
    protected void onDestroy() {
        licenseCheckTask = null;
        // Removes every queued callback and message on mainHandler, so no check, refresh or posted
        // result still waiting in the queue runs after the activity is gone.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2026 is the request code the chrome client's file chooser starts with, as the test
        // checks. The callback gets the picked URI, or null when the pick was cancelled or had no
        // data, and is cleared so the next chooser can set its own.
        if (requestCode == 2026 && filePathCallback != null) {
            filePathCallback.onReceiveValue(resultCode == RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null);
            filePathCallback = null;
        } else if (requestCode == 2027) {
            // The bytes are taken and cleared before the result is checked, so a cancelled save
            // drops them as well; on RESULT_OK they are written to the URI the user picked and a
            // toast reports success or failure.
            byte[] bytes = pendingSaveData;
            pendingSaveData = null;
            if (resultCode == RESULT_OK && data != null && bytes != null) {
                try (OutputStream output = getContentResolver().openOutputStream(data.getData())) {
                    output.write(bytes);
                    Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
                } catch (Exception failure) {
                    Toast.makeText(this, "保存失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2031 && geoPermissionCallback != null) {
            boolean granted = false;
            // Grants when any entry is PERMISSION_GRANTED (0): for {0} granted is true, for {-1}
            // it stays false, and an empty array gives false. The third argument false tells the
            // WebView not to remember the answer.
            for (int result : grantResults) {
                granted |= result == PackageManager.PERMISSION_GRANTED;
            }
            geoPermissionCallback.invoke(geoOrigin, granted, false);
            geoPermissionCallback = null;
        }
    }

    /** Draws the WebView into a PNG in the gallery, then tells the user. */
    public void saveScreenshot() {
        try {
            // The content frame holds the WebView alone, so its pixels are the page's.
            View page = findViewById(android.R.id.content);
            // Uses the content view's laid-out size; before layout a width or height of 0 makes
            // createBitmap throw, which ends in the failure toast.
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            page.draw(new Canvas(bitmap));
            ContentValues values = new ContentValues();
            // The name carries the current time in milliseconds, giving screenshot_<millis>.png,
            // so repeated screenshots get distinct names.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "screenshot_" + System.currentTimeMillis() + ".png");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream output = getContentResolver().openOutputStream(uri)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            // The success message is posted, not shown directly; the test idles the main looper
            // before reading it as 截屏已保存到相册.
            mainHandler.post(new MessageRunnable(this, 0));
        } catch (Exception failure) {
            Toast.makeText(this, "截屏保存失败", Toast.LENGTH_LONG).show();
        }
    }

    public void startUpdateDownload(String url) {
        new Thread(new app.chat.ApkDownloadTask(this, url)).start();
    }

    /**
     * POSTs body as JSON on a background thread. With a handler, the status and body go to it on the
     * main thread; otherwise they go to the page under callbackId, piece by piece when stream is on.
     */
    public void startBackgroundRequest(String url, String body, String callbackId, ResultHandler handler, boolean stream) {
        new Thread(() -> {
            // Stays 0 when the failure comes before a response code, which ResultHandler treats as
            // no answer at all.
            int status = 0;
            StringBuilder text = new StringBuilder();
            String error = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(90000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.getBytes(StandardCharsets.UTF_8));
                }
                status = connection.getResponseCode();
                // Codes of 400 and above read the error stream, so a refusal's body, such as an
                // activation answer with msg, still reaches the caller; if that stream is null the
                // text stays empty.
                InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                if (input != null) {
                    try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                        char[] buffer = new char[8192];
                        int length;
                        // Reads up to 8192 chars per round until read returns -1; each piece goes
                        // into the full text and, when streaming, is also sent to the page at
                        // once, so the page gets the pieces first and the whole text again in the
                        // done message.
                        while ((length = reader.read(buffer)) > 0) {
                            String piece = new String(buffer, 0, length);
                            text.append(piece);
                            if (stream) {
                                runOnUiThread(new ClipboardScriptRunnable(bridge, callbackId, piece, 1));
                            }
                        }
                    }
                }
                connection.disconnect();
            } catch (Exception failure) {
                error = String.valueOf(failure.getMessage());
            }
            // A handler always gets the status and whatever text was read, even after a failure
            // (then status 0 and possibly empty text), and the error message is not passed to it;
            // the page instead gets a done message marked success or failure.
            if (handler != null) {
                handler.status = status;
                handler.body = text.toString();
                mainHandler.post(handler);
            } else if (error == null) {
                mainHandler.post(new StreamDoneRunnable(bridge, callbackId, true, status, text.toString(), null));
            } else {
                mainHandler.post(new StreamDoneRunnable(bridge, callbackId, false, 0, "", error));
            }
        }).start();
    }

    /** True only when the archive at path is signed, with the installed app's certificates. */
    public static boolean isApkSignatureValid(Activity activity, String path) {
        try {
            PackageManager manager = activity.getPackageManager();
            // If the archive cannot be parsed getPackageArchiveInfo returns null, the field access
            // throws, and the catch returns false.
            android.content.pm.Signature[] archive = manager.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES).signatures;
            android.content.pm.Signature[] installed = manager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Arrays.equals needs the same certificates in the same order; an archive with no
            // signatures fails even though the arrays could match.
            return archive != null && archive.length > 0 && Arrays.equals(archive, installed);
        } catch (Exception failure) {
            return false;
        }
    }

    public static String quoteJsonString(Activity activity, String value) {
        // Wraps the value in quotes and escapes it for JSON or JavaScript: a"b becomes "a\"b" with
        // the outer quotes.
        return JSONObject.quote(value);
    }

    public static String escapeJsonText(String value) {
        // Same escaping with the outer quotes cut off, for text placed inside a string that is
        // already quoted: a"b becomes a\"b.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /** Fails when the app is debuggable or a debugger is attached. */
    public static boolean checkTrusted(Activity activity) {
        // Both must hold: the debuggable flag clear in the application info and no debugger
        // attached right now; the start test sets FLAG_DEBUGGABLE to make the next check fail.
        return (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0 && !Debug.isDebuggerConnected();
    }

    /** Fails when an su binary stands in one of the usual system paths. */
    public static boolean passesSecurityCheck(Activity activity) {
        // Tests only these six fixed paths for existence and returns false on the first one found.
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/su/bin/su", "/data/local/xbin/su", "/data/local/bin/su"}) {
            if (new File(path).exists()) {
                return false;
            }
        }
        return true;
    }
}
