/*
 * Reads the phone number and SMS code when the button is tapped and rejects bad input with a
 * toast. Otherwise it locks the button and hands a JSON login body to
 * MainActivity.startBackgroundRequest, with a ResultHandler in mode 1.
 */
package app.chat;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.xianji.qimen.MainActivity;

/** Validates phone number and SMS code, then sends the activation request. */
public final class LoginClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText phoneInput;
    public final EditText codeInput;
    public final Button submitButton;

    public LoginClickListener(MainActivity activity, EditText phoneInput, EditText codeInput, Button submitButton) {
        this.activity = activity;
        this.phoneInput = phoneInput;
        this.codeInput = codeInput;
        this.submitButton = submitButton;
    }
    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        String phone = phoneInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        // Only the trimmed length is checked, so any 11 characters pass, while a 10- or
        // 12-character entry stops here.
        if (phone.length() != 11) {
            Toast.makeText(activity, "请输入11位手机号", Toast.LENGTH_LONG).show();
            return;
        }
        if (code.length() == 0) {
            Toast.makeText(activity, "请输入短信验证码", Toast.LENGTH_LONG).show();
            return;
        }
        Button button = submitButton;
        // The button is disabled before the request so further taps cannot send a second one; the
        // same button goes to ResultHandler.
        button.setEnabled(false);
        button.setText("正在激活…");
        String deviceCode = activity.deviceCode;
        activity.startBackgroundRequest("https://app-portal.example/api/login", "{\"phone\":\"" + MainActivity.escapeJsonText(phone) + "\",\"code\":\"" + MainActivity.escapeJsonText(code) + "\",\"deviceCode\":\"" + MainActivity.escapeJsonText(deviceCode) + "\"}", null, new ResultHandler(activity, button, 1), false);
    }
}
