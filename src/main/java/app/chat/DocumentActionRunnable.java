/*
 * Runs one of three actions for a JsBridge's activity. Mode 0 passes text to
 * MainActivity.startUpdateDownload. Mode 1 opens a create-document picker with text as the MIME
 * type and activity.pendingFileName as the suggested title. Any other mode copies text to the
 * clipboard as plain text.
 */
package app.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.xianji.qimen.MainActivity;

public final class DocumentActionRunnable implements Runnable {
    private static final int START_UPDATE_DOWNLOAD = 0;
    private static final int SAVE_FILE_AS = 1;

    public final int mode;
    public final JsBridge bridge;
    public final String text;

    public DocumentActionRunnable(JsBridge bridge, String text, int mode) {
        this.mode = mode;
        this.bridge = bridge;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (mode) {
        case START_UPDATE_DOWNLOAD:
        bridge.activity.startUpdateDownload(text);
            break;
        case SAVE_FILE_AS:
        Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        save.addCategory(Intent.CATEGORY_OPENABLE);
        save.setType(text);
        MainActivity activity = bridge.activity;
        save.putExtra(Intent.EXTRA_TITLE, activity.pendingFileName);
        try {
            // Request code 2027 identifies the save result when it returns to the activity.
            activity.startActivityForResult(Intent.createChooser(save, "保存Word文档"), 2027);
        } catch (Exception failure) {
            // No result will come for this request, so the pending save data is dropped instead of
            // waiting for one.
            activity.pendingSaveData = null;
            Toast.makeText(activity, "无法打开保存对话框", Toast.LENGTH_LONG).show();
        }
            break;
        default:
            Context context = bridge.activity;
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        String value = text;
        // A null payload is copied as an empty string.
        if (value == null) {
            value = "";
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("示例应用", value));
        Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show();
            break;
        }
    }
}
