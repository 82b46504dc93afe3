/*
 * Lets a signed-in user change their password. onCreate sends anyone without a session to the
 * login screen, then wires the save and back buttons. changePassword checks the three fields on
 * the UI thread, disables the save button and sends the request on a background thread. The result
 * comes back through runOnUiThread, which either closes the screen or re-enables the button and
 * shows the error. A 401 tears down the VPN status, the cached subscription and the session before
 * returning to login.
 */
package com.pellatec.vps.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pellatec.vps.R;
import com.pellatec.vps.data.ApiClient;
import com.pellatec.vps.data.SessionStore;
import com.pellatec.vps.data.SubscriptionCacheStore;
import com.pellatec.vps.vpn.VpnConnectionService;
import com.pellatec.vps.vpn.VpnStatusStore;

/**
 * Changes the password of the signed-in account. The new password follows the reset screen's
 * rules; a 401 signs out as the other screens do.
 */
public class ChangePasswordActivity extends Activity {
    /**
     * Used from the background thread that changePassword starts.
     */
    private final ApiClient apiClient = new ApiClient();

    private SessionStore sessionStore;
    private EditText currentPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionStore = new SessionStore(this);
        // Without a session there is no token to send, so the layout is never set; the view fields
        // stay null, but no listener is attached to reach them.
        if (!sessionStore.isLoggedIn()) {
            openLogin();
            return;
        }
        setContentView(R.layout.activity_change_password);

        currentPasswordInput = findViewById(R.id.currentPasswordInput);
        newPasswordInput = findViewById(R.id.newPasswordInput);
        confirmPasswordInput = findViewById(R.id.confirmPasswordInput);
        saveButton = findViewById(R.id.changePasswordSaveButton);
        Button backButton = findViewById(R.id.changePasswordBackButton);

        saveButton.setOnClickListener(view -> changePassword());
        backButton.setOnClickListener(view -> finish());
    }

    private void changePassword() {
        // The passwords are not trimmed, so leading or trailing spaces count as characters.
        String currentPassword = currentPasswordInput.getText().toString();
        String newPassword = newPasswordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();
        if (TextUtils.isEmpty(currentPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
            Toast.makeText(this, "请输入当前密码、新密码和确认密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the new password's length is checked: a five-character password stops here, and a
        // six-character one goes on to the match check.
        if (newPassword.length() < 6) {
            Toast.makeText(this, "密码至少 6 位", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!newPassword.equals(confirmPassword)) {
            Toast.makeText(this, "两次输入的新密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabling the button before the thread starts keeps a second tap from sending a second
        // request while one is in flight.
        setLoading(true);
        new Thread(() -> {
            try {
                // The three strings were captured at the moment of the tap; only the token is read
                // here, on the worker thread.
                apiClient.changePassword(sessionStore.getToken(), currentPassword, newPassword);
                // Toasts and finish must run on the UI thread, so both outcomes go back through
                // runOnUiThread.
                runOnUiThread(() -> {
                    Toast.makeText(this, "密码已修改", Toast.LENGTH_SHORT).show();
                    // The button stays disabled on success because the screen is closing.
                    finish();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setLoading(false);
                    // Only an ApiException with status 401 counts as a lost session; any other
                    // status or exception, such as a network failure, becomes a message and the
                    // user can try again.
                    if (e instanceof ApiClient.ApiException && ((ApiClient.ApiException) e).getStatusCode() == 401) {
                        handleSessionRevoked();
                    } else {
                        Toast.makeText(this, "修改失败：" + errorMessage(e), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, "change-password").start();
    }

    private void setLoading(boolean loading) {
        saveButton.setEnabled(!loading);
        saveButton.setText(loading ? "保存中..." : "保存");
    }

    private void handleSessionRevoked() {
        // The status is written as disconnected right after, so when the service's null-reason
        // disconnect runs after that write it finds the store already disconnected and keeps this
        // message.
        startService(new Intent(this, VpnConnectionService.class).setAction("com.pellatec.vps.action.DISCONNECT"));
        new VpnStatusStore(this).setDisconnected("账号已在其他设备登录，请重新登录");
        new SubscriptionCacheStore(this).clear();
        sessionStore.clear();
        Toast.makeText(this, "账号已在其他设备登录，请重新登录", Toast.LENGTH_LONG).show();
        openLogin();
    }

    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK drops every activity in the task, so Back from the login screen
        // cannot return to a screen that needs a session.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private String errorMessage(Exception e) {
        String message = e.getMessage();
        // Falls back to the exception's class name so the toast never ends with an empty reason.
        return message == null || message.length() == 0 ? e.getClass().getSimpleName() : message;
    }
}
