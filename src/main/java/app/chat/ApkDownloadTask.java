/*
 * Downloads an update APK on a background thread into the file given by ApkProvider.apkFile,
 * toasting progress along the way. Afterwards it posts an InstallRunnable to the UI thread: mode 0
 * when the file is large enough and MainActivity.isApkSignatureValid accepts it, mode 1 on any
 * failure. Every failure, including the status, size and signature checks thrown here, lands in
 * one catch that closes the streams and deletes the file.
 */
package app.chat;

import com.xianji.qimen.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ApkDownloadTask implements Runnable {
    public final MainActivity activity;
    public final String url;

    public ApkDownloadTask(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }
    @Override
    public final void run() {
        File file = null;
        HttpURLConnection connection = null;
        InputStream input = null;
        FileOutputStream output = null;
        try {
            file = com.xianji.qimen.ApkProvider.apkFile(activity);
            if (file.exists()) {
                file.delete();
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(90000);
            connection.connect();
            int status = connection.getResponseCode();
            // Redirects are followed before this point, so the status tested is the final one, and
            // anything outside 2xx becomes a failure.
            if (status < 200 || status >= 300) {
                throw new Exception("HTTP " + status);
            }
            long total = connection.getContentLength();
            input = connection.getInputStream();
            output = new FileOutputStream(file);
            byte[] buffer = new byte[16384];
            long written = 0;
            int lastPercent = 0;
            int length;
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
                written += length;
                // getContentLength returns -1 when the length is unknown, and then no progress is
                // shown.
                if (total > 0) {
                    int percent = (int) (written * 100 / total);
                    // Progress is posted only after a rise of 20 points. With 1,000,000 bytes,
                    // toasts appear at 20% (200,000 written), 40%, 60%, 80% and 100%.
                    if (percent >= lastPercent + 20) {
                        lastPercent = percent;
                        activity.runOnUiThread(new DownloadProgressRunnable(this, percent));
                    }
                }
            }
            output.flush();
            output.close();
            input.close();
            // A body under 100,000 bytes is rejected before its signature is checked.
            if (file.length() < 100000) {
                throw new Exception("文件异常");
            }
            if (!MainActivity.isApkSignatureValid(activity, file.getAbsolutePath())) {
                try {
                    file.delete();
                } catch (Exception ignored) {
                }
                throw new Exception("更新包签名校验失败");
            }
            activity.runOnUiThread(new InstallRunnable(this, 0));
        } catch (Exception failure) {
            // Streams left open by a failed read or write are closed before the file is deleted.
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ignored) {
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
            if (file != null) {
                try {
                    file.delete();
                } catch (Exception ignored) {
                }
            }
            activity.runOnUiThread(new InstallRunnable(this, 1));
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
