/*
 * Shows a short toast with the download percentage, posted by ApkDownloadTask each time progress
 * rises by at least 20 points.
 */
package app.chat;

import android.widget.Toast;

public final class DownloadProgressRunnable implements Runnable {
    public final ApkDownloadTask task;
    public final int progress;

    public DownloadProgressRunnable(ApkDownloadTask task, int progress) {
        this.task = task;
        this.progress = progress;
    }
    @Override
    public final void run() {
        Toast.makeText(task.activity, "下载中 " + progress + "%", Toast.LENGTH_SHORT).show();
    }
}
