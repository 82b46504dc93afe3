/*
 * Runs the email sign-up screen. It sends a verification code, runs a cooldown on the send button,
 * then registers the account and opens MainActivity. Clicks check the input on the UI thread and
 * then start a worker thread for the ApiClient call, which posts its result back with
 * runOnUiThread. The loading and cooldown flags are changed only on the UI thread, by click
 * handlers, posted callbacks or timer callbacks. updateButtonState is the one place that turns
 * those flags into each button's enabled state and label. The session is saved before MainActivity
 * starts.
 */
package com.pellatec.vps.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pellatec.vps.R;
import com.pellatec.vps.data.ApiClient;
import com.pellatec.vps.data.DeviceStore;
import com.pellatec.vps.data.SessionStore;

public class RegisterActivity extends Activity {
    /**
     * The cooldown lasts 60000 ms with a tick every 1000 ms, so the button label updates about
     * once a second.
     */
    private static final long CODE_COOLDOWN_MILLIS = 60_000L;
    private static final long CODE_COOLDOWN_TICK_MILLIS = 1_000L;

    private final ApiClient apiClient = new ApiClient();

    private EditText emailInput;
    private EditText codeInput;
    private EditText passwordInput;
    private EditText inviteCodeInput;
    private Button sendCodeButton;
    private Button registerButton;
    private SessionStore sessionStore;
    private DeviceStore deviceStore;
    private CountDownTimer codeCooldownTimer;
    /**
     * These four flags and the seconds count are the only inputs to updateButtonState, and each is
     * changed on the UI thread.
     */
    private boolean registerLoading;
    private boolean codeSending;
    private boolean codeCoolingDown;
    /**
     * Stays true after the first successful send, so once the cooldown ends the idle label reads
     * as a resend prompt.
     */
    private boolean codeRequested;
    private int cooldownSecondsRemaining;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionStore = new SessionStore(this);
        deviceStore = new DeviceStore(this);
        setContentView(R.layout.activity_register);

        emailInput = findViewById(R.id.usernameInput);
        codeInput = findViewById(R.id.codeInput);
        passwordInput = findViewById(R.id.passwordInput);
        inviteCodeInput = findViewById(R.id.inviteCodeInput);
        sendCodeButton = findViewById(R.id.sendCodeButton);
        registerButton = findViewById(R.id.registerButton);
        // The login link only finishes this activity and does not start a new one.
        Button loginLink = findViewById(R.id.loginLink);

        sendCodeButton.setOnClickListener(view -> sendRegisterCode());
        registerButton.setOnClickListener(view -> register());
        loginLink.setOnClickListener(view -> finish());
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops pending ticks, so no callback updates the buttons after the activity is
        // destroyed.
        if (codeCooldownTimer != null) {
            codeCooldownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Checks the email format, then sends the request on a worker thread. On success the cooldown
     * starts; on failure codeSending is cleared so the buttons enable again.
     */
    private void sendRegisterCode() {
        String email = emailInput.getText().toString().trim();
        if (!isEmail(email)) {
            Toast.makeText(this, "请输入正确的邮箱地址", Toast.LENGTH_SHORT).show();
            return;
        }

        // Both buttons are disabled before the thread starts, so a second tap cannot start a
        // second request.
        setCodeLoading(true);
        new Thread(() -> {
            try {
                apiClient.sendRegisterCode(email);
                runOnUiThread(() -> {
                    startCodeCooldown();
                    Toast.makeText(this, "验证码已发送，请查看邮箱", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setCodeLoading(false);
                    Toast.makeText(this, "发送失败：" + errorMessage(e), Toast.LENGTH_SHORT).show();
                });
            }
        }, "send-register-code").start();
    }

    /**
     * The checks run in order: empty fields, then email format, then password length. The first
     * one that fails shows a toast and stops. The invite code is not required and may be sent
     * empty.
     */
    private void register() {
        String email = emailInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        // The password is not trimmed, so spaces count toward the six-character minimum and are
        // sent as typed.
        String password = passwordInput.getText().toString();
        String inviteCode = inviteCodeInput.getText().toString().trim();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(code) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入邮箱、验证码和密码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isEmail(email)) {
            Toast.makeText(this, "请输入正确的邮箱地址", Toast.LENGTH_SHORT).show();
            return;
        }
        if (password.length() < 6) {
            Toast.makeText(this, "密码至少 6 位", Toast.LENGTH_SHORT).show();
            return;
        }

        setLoading(true);
        new Thread(() -> {
            try {
                ApiClient.AuthResponse response = apiClient.register(
                        email,
                        password,
                        code,
                        deviceStore.getDeviceId(),
                        inviteCode);
                // The session is saved on the worker thread before posting to the UI thread, so it
                // is stored before MainActivity starts. finish then removes the sign-up screen.
                sessionStore.save(response.getToken(), response.getUserId(), response.getUsername());
                runOnUiThread(() -> {
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setLoading(false);
                    Toast.makeText(this, "注册失败：" + errorMessage(e), Toast.LENGTH_SHORT).show();
                });
            }
        }, "server-register").start();
    }

    /**
     * When loading is false, the label comes back from the string resource.
     */
    private void setLoading(boolean loading) {
        registerLoading = loading;
        registerButton.setText(loading ? "注册中..." : getString(R.string.register));
        updateButtonState();
    }

    private void setCodeLoading(boolean loading) {
        codeSending = loading;
        updateButtonState();
    }

    private void startCodeCooldown() {
        // A code that arrives after onDestroy starts no timer, as nothing would cancel it.
        if (isDestroyed()) {
            return;
        }
        if (codeCooldownTimer != null) {
            codeCooldownTimer.cancel();
        }
        // codeSending is cleared directly instead of through setCodeLoading, so one
        // updateButtonState call shows both that sending ended and that the cooldown began.
        codeSending = false;
        codeRequested = true;
        codeCoolingDown = true;
        // Starts at 60 to match 60000 ms, so the label reads 60 before the first tick.
        cooldownSecondsRemaining = 60;
        updateButtonState();
        // Example: with 59400 ms left, (59400 + 999) / 1000 gives 60; with 500 ms left it gives 1.
        codeCooldownTimer = new CountDownTimer(CODE_COOLDOWN_MILLIS, CODE_COOLDOWN_TICK_MILLIS) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Round up to whole seconds for the label.
                cooldownSecondsRemaining = (int) ((millisUntilFinished + 999) / 1000);
                updateButtonState();
            }

            @Override
            public void onFinish() {
                // The cooldown ends, and the label goes back to its idle text.
                codeCoolingDown = false;
                cooldownSecondsRemaining = 0;
                updateButtonState();
            }
        };
        codeCooldownTimer.start();
    }

    /**
     * For the send button's label, sending wins over cooldown, and cooldown wins over idle. The
     * register button is disabled while a code is sending, and the send button is disabled while
     * registering.
     */
    private void updateButtonState() {
        registerButton.setEnabled(!registerLoading && !codeSending);
        sendCodeButton.setEnabled(!registerLoading && !codeSending && !codeCoolingDown);
        if (codeSending) {
            sendCodeButton.setText("发送中...");
        } else if (codeCoolingDown) {
            sendCodeButton.setText(cooldownSecondsRemaining + "秒后重新发送");
        } else {
            sendCodeButton.setText(codeRequested ? "重新发送" : "发送验证码");
        }
    }

    private boolean isEmail(String value) {
        return value.contains("@") && value.indexOf('@') > 0 && value.lastIndexOf('.') > value.indexOf('@') + 1;
    }

    private String errorMessage(Exception e) {
        String message = e.getMessage();
        // Falls back to the exception's simple class name when the message is null or empty, so
        // the toast never ends with nothing after the colon.
        return message == null || message.length() == 0 ? e.getClass().getSimpleName() : message;
    }
}
