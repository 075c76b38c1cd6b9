/*
 * Takes a background request's answer on the main thread; MainActivity.startBackgroundRequest sets
 * status (0 when no answer came) and body before posting it. Mode 1 is the activation answer: a 2xx
 * status with "ok": true stores the activation and shows the main screen; anything else shows the
 * server's "msg", or a plain failure text, and unlocks the button.
 */
package app.chat;

import android.widget.Button;
import android.widget.Toast;

import com.xianji.qimen.MainActivity;

import org.json.JSONObject;

public final class ResultHandler implements Runnable {
    private static final int ACTIVATION = 1;

    public final int mode;
    public final MainActivity activity;
    public final Button button;
    public int status;
    public String body;

    public ResultHandler(MainActivity activity, Button button, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void run() {
        switch (mode) {
        case ACTIVATION:
            MainActivity activity = this.activity;
            String message = "激活失败，请检查网络后重试";
            try {
                JSONObject answer = new JSONObject(body);
                if (status >= 200 && status < 300 && answer.optBoolean("ok")) {
                    activity.getSharedPreferences(MainActivity.PREFS, 0).edit().putBoolean(MainActivity.ACTIVATED, true).apply();
                    activity.showMainScreen();
                    return;
                }
                message = answer.optString("msg", message);
            } catch (Exception ignored) {
            }
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            button.setEnabled(true);
            button.setText(MainActivity.LOGIN_LABEL);
            break;
        }
    }
}
