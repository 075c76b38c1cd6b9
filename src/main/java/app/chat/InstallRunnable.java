/*
 * Carries out one of three follow-ups, and target's type depends on the mode. With an
 * ApkDownloadTask, mode 0 launches the package installer for the update and mode 1 reports a
 * failed download. With a ViewRefreshRunnable, any other mode runs both MainActivity integrity
 * checks and posts the result to the main handler as an UpdateCheckRunnable.
 */
package app.chat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.xianji.qimen.MainActivity;

public final class InstallRunnable implements Runnable {
    private static final int INSTALL_PACKAGE = 0;
    private static final int INSTALL_FAILED = 1;

    public final int mode;
    public final Runnable target;

    public InstallRunnable(Runnable target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
        case INSTALL_PACKAGE:
            Context context = ((ApkDownloadTask) target).activity;
        try {
            // From API 26 on, install permission is granted per app. Without it, the user is sent
            // to the setting and must tap update again, so nothing installs on this pass.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
                try {
                    Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    settings.setData(Uri.parse("package:" + context.getPackageName()));
                    context.startActivity(settings);
                } catch (Exception ignored) {
                }
                Toast.makeText(context, "请开启「允许安装未知应用」后，再点一次更新", Toast.LENGTH_LONG).show();
                return;
            }
            // The installer gets a content URI under this package's apkprovider authority, and the
            // read-grant flag lets it open that URI.
            Uri uri = Uri.parse("content://" + context.getPackageName() + ".apkprovider/update.apk");
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(install);
        } catch (Exception failure) {
            Toast.makeText(context, "安装启动失败，请到官网下载安装", Toast.LENGTH_LONG).show();
        }
            break;
        case INSTALL_FAILED:
            Toast.makeText(((ApkDownloadTask) target).activity, "下载失败，请到官网 app-portal.example 下载安装", Toast.LENGTH_LONG).show();
            break;
        default:
            // Runs both integrity checks and reports the result on the main thread
            ViewRefreshRunnable refresh = (ViewRefreshRunnable) target;
            // The && skips passesSecurityCheck once checkTrusted fails. This mode runs on a thread
            // started by ViewRefreshRunnable, so the result goes back through mainHandler.
            boolean trusted = MainActivity.checkTrusted(refresh.activity) && MainActivity.passesSecurityCheck(refresh.activity);
            refresh.activity.mainHandler.post(new UpdateCheckRunnable(this, trusted));
            break;
        }
    }
}
