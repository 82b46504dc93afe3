/*
 * Runs the password reset screen. It requests a reset code by email, runs a cooldown on the send
 * button, then submits the code and new password and closes. Each click checks the input on the UI
 * thread and then runs its ApiClient call on a worker thread, posting the result back with
 * runOnUiThread. The sending, resetting and cooldown flags are changed only on the UI thread, and
 * updateButtonState alone turns them into button states and labels. Unlike sign-up, a successful
 * reset saves no session and just finishes the activity.
 */
package com.pellatec.vps.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pellatec.vps.R;
import com.pellatec.vps.data.ApiClient;

public class ResetPasswordActivity extends Activity {
    /**
     * The cooldown lasts 60000 ms with 1000 ms ticks, so the button label updates about once a
     * second.
     */
    private static final long CODE_COOLDOWN_MILLIS = 60_000L;
    private static final long CODE_COOLDOWN_TICK_MILLIS = 1_000L;

    private final ApiClient apiClient = new ApiClient();

    private EditText emailInput;
    private EditText codeInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private Button sendCodeButton;
    private Button resetButton;
    private CountDownTimer codeCooldownTimer;
    /**
     * These flags and the seconds count are the only inputs to updateButtonState, and each is
     * changed on the UI thread.
     */
    private boolean codeSending;
    private boolean resetLoading;
    private boolean codeCoolingDown;
    /**
     * Stays true after the first successful send, so the idle label afterwards prompts a resend.
     */
    private boolean codeRequested;
    private int cooldownSecondsRemaining;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        emailInput = findViewById(R.id.resetEmailInput);
        codeInput = findViewById(R.id.resetCodeInput);
        passwordInput = findViewById(R.id.resetPasswordInput);
        confirmPasswordInput = findViewById(R.id.resetConfirmPasswordInput);
        sendCodeButton = findViewById(R.id.resetSendCodeButton);
        resetButton = findViewById(R.id.resetPasswordButton);
        Button backButton = findViewById(R.id.resetBackButton);

        sendCodeButton.setOnClickListener(view -> sendResetCode());
        resetButton.setOnClickListener(view -> resetPassword());
        // The back button only finishes this activity.
        backButton.setOnClickListener(view -> finish());
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops pending ticks, so no callback touches the buttons after destruction.
        if (codeCooldownTimer != null) {
            codeCooldownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Validates the email, then requests the code on a worker thread. On success the cooldown
     * starts; on failure codeSending is cleared to re-enable the buttons.
     */
    private void sendResetCode() {
        String email = emailInput.getText().toString().trim();
        if (!isEmail(email)) {
            Toast.makeText(this, "请输入正确的邮箱地址", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabling the buttons before the thread starts blocks a second concurrent request.
        setCodeLoading(true);
        new Thread(() -> {
            try {
                apiClient.sendPasswordResetCode(email);
                runOnUiThread(() -> {
                    startCodeCooldown();
                    // The success toast does not confirm the email is registered, and it uses
                    // LENGTH_LONG so the longer text stays visible.
                    Toast.makeText(this, "如果邮箱已注册，验证码会发送到该邮箱", Toast.LENGTH_LONG).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setCodeLoading(false);
                    Toast.makeText(this, "发送失败：" + errorMessage(e), Toast.LENGTH_SHORT).show();
                });
            }
        }, "send-reset-code").start();
    }

    /**
     * The checks run in order: all four fields filled, email format, password length, then the two
     * passwords match. The first one that fails shows a toast and returns.
     */
    private void resetPassword() {
        String email = emailInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        // Passwords are not trimmed, so " abc12" is six characters and must match the confirmation
        // exactly, space included.
        String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(code)
                || TextUtils.isEmpty(password) || TextUtils.isEmpty(confirmPassword)) {
            Toast.makeText(this, "请输入邮箱、验证码、新密码和确认密码", Toast.LENGTH_SHORT).show();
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
        if (!password.equals(confirmPassword)) {
            Toast.makeText(this, "两次输入的新密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }

        setResetLoading(true);
        new Thread(() -> {
            try {
                apiClient.resetPassword(email, code, password);
                // On success the activity finishes, without clearing the resetting flag, since the
                // screen goes away.
                runOnUiThread(() -> {
                    Toast.makeText(this, "密码已重置，请重新登录", Toast.LENGTH_SHORT).show();
                    finish();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setResetLoading(false);
                    Toast.makeText(this, "重置失败：" + errorMessage(e), Toast.LENGTH_SHORT).show();
                });
            }
        }, "reset-password").start();
    }

    private void setCodeLoading(boolean loading) {
        codeSending = loading;
        updateButtonState();
    }

    /**
     * Swaps the reset button's label between the in-progress text and its idle text, then
     * refreshes the buttons.
     */
    private void setResetLoading(boolean loading) {
        resetLoading = loading;
        resetButton.setText(loading ? "重置中..." : "重置密码");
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
        // Cleared here so one updateButtonState call shows sending ended and cooldown begun.
        codeSending = false;
        codeRequested = true;
        codeCoolingDown = true;
        // Starts at 60 to match 60000 ms, so the label is right before the first tick.
        cooldownSecondsRemaining = 60;
        updateButtonState();
        // Example: 59400 ms left gives (59400 + 999) / 1000 = 60, and 500 ms gives 1.
        codeCooldownTimer = new CountDownTimer(CODE_COOLDOWN_MILLIS, CODE_COOLDOWN_TICK_MILLIS) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Round up to whole seconds for the label.
                cooldownSecondsRemaining = (int) ((millisUntilFinished + 999) / 1000);
                updateButtonState();
            }

            @Override
            public void onFinish() {
                // The cooldown ends and the idle label comes back.
                codeCoolingDown = false;
                cooldownSecondsRemaining = 0;
                updateButtonState();
            }
        };
        codeCooldownTimer.start();
    }

    /**
     * For the send button, sending wins over cooldown, and cooldown wins over idle. The reset
     * button stays disabled while a code is being sent.
     */
    private void updateButtonState() {
        resetButton.setEnabled(!resetLoading && !codeSending);
        sendCodeButton.setEnabled(!resetLoading && !codeSending && !codeCoolingDown);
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
        // An exception with a null or empty message is shown by its simple class name instead.
        return message == null || message.length() == 0 ? e.getClass().getSimpleName() : message;
    }
}
