/*
 * Handles the WebView's file-upload and geolocation prompts. Each WebView callback is parked on
 * MainActivity, and a system chooser or permission request is started. The results come back to
 * the activity under request codes 2026 and 2031.
 */
package app.chat;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.xianji.qimen.MainActivity;

public final class QimenChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public QimenChromeClient(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public final boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // A WebView file callback must be answered once, so an older pending one is completed with
        // null before the new one replaces it.
        if (activity.filePathCallback != null) {
            activity.filePathCallback.onReceiveValue(null);
        }
        activity.filePathCallback = callback;
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT);
        chooser.addCategory(Intent.CATEGORY_OPENABLE);
        chooser.setType("*/*");
        chooser.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "text/plain"});
        try {
            activity.startActivityForResult(Intent.createChooser(chooser, "选择文件"), 2026);
            return true;
        } catch (Exception failure) {
            // Returning false tells the WebView no answer is coming, so the stored callback is
            // cleared.
            activity.filePathCallback = null;
            Toast.makeText(activity, "无法打开文件选择器", Toast.LENGTH_LONG).show();
            return false;
        }
    }
    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Either location permission admits the origin at once without the WebView retaining the grant.
        if (activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || activity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(origin, true, false);
            return;
        }
        activity.geoPermissionCallback = callback;
        activity.geoOrigin = origin;
        activity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 2031);
    }
}
