/*
 * Runs one of two UI actions chosen by mode. Mode 0 treats target as MainActivity and shows a
 * screenshot-saved toast. Any other mode treats target as a JsBridge and opens the
 * unknown-app-install setting for this package. A target of the wrong type for its mode fails with
 * a ClassCastException.
 */
package app.chat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.xianji.qimen.MainActivity;

public final class MessageRunnable implements Runnable {
    private static final int SCREENSHOT_SAVED = 0;

    public final int mode;
    public final Object target;

    public MessageRunnable(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
        case SCREENSHOT_SAVED:
            MainActivity activity = (MainActivity) target;
            try {
                Toast.makeText(activity, "截屏已保存到相册", Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {
            }
            break;
        default:
            // Opens the "install unknown apps" setting for this package
            Context context = ((JsBridge) target).activity;
        try {
            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            settings.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(settings);
        } catch (Exception ignored) {
        }
        // The hint has its own try, so it still shows when the settings screen cannot be opened.
        try {
            Toast.makeText(context, "请开启「允许安装未知应用」，再返回点一次更新", Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
        }
            break;
        }
    }
}
