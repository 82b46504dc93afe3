/*
 * Signs a user in by email and password, stores the returned session and moves on to the main
 * screen. The input checks run on the UI thread. The login request, carrying the device id from
 * DeviceStore, runs on a background thread, and the session is saved there before control returns
 * to the UI thread to open MainActivity. A failure re-enables the button and shows the server's
 * message or the exception type.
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
import com.pellatec.vps.data.DeviceStore;
import com.pellatec.vps.data.SessionStore;

/**
 * Login screen, with the same threading as registration. A stored session skips straight to the
 * main screen.
 */
public class LoginActivity extends Activity {
    private final ApiClient apiClient = new ApiClient();

    private EditText emailInput;
    private EditText passwordInput;
    private Button loginButton;
    private SessionStore sessionStore;
    private DeviceStore deviceStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionStore = new SessionStore(this);
        deviceStore = new DeviceStore(this);
        // A saved session skips the layout entirely; the view fields stay null and openMain
        // finishes this activity.
        if (sessionStore.isLoggedIn()) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_login);

        emailInput = findViewById(R.id.usernameInput);
        passwordInput = findViewById(R.id.passwordInput);
        loginButton = findViewById(R.id.loginButton);
        Button registerLink = findViewById(R.id.registerLink);
        Button forgotPasswordButton = findViewById(R.id.forgotPasswordButton);

        loginButton.setOnClickListener(view -> login());
        registerLink.setOnClickListener(view -> startActivity(new Intent(this, RegisterActivity.class)));
        forgotPasswordButton.setOnClickListener(view -> startActivity(new Intent(this, ResetPasswordActivity.class)));
    }

    private void login() {
        // Only the email is trimmed; the password is sent exactly as typed.
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入邮箱和密码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isEmail(email)) {
            Toast.makeText(this, "请输入正确的邮箱地址", Toast.LENGTH_SHORT).show();
            return;
        }

        setLoading(true);
        new Thread(() -> {
            try {
                ApiClient.AuthResponse response = apiClient.login(email, password, deviceStore.getDeviceId());
                // The save call completes on this thread before openMain is posted, so it has
                // finished by the time MainActivity is launched.
                sessionStore.save(response.getToken(), response.getUserId(), response.getUsername());
                runOnUiThread(this::openMain);
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setLoading(false);
                    Toast.makeText(this, "登录失败：" + errorMessage(e), Toast.LENGTH_SHORT).show();
                });
            }
        }, "server-login").start();
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes login from the back stack, so Back from the main screen does not
        // return here.
        finish();
    }

    private void setLoading(boolean loading) {
        loginButton.setEnabled(!loading);
        loginButton.setText(loading ? "登录中..." : getString(R.string.login));
    }

    private boolean isEmail(String value) {
        return value.contains("@") && value.indexOf('@') > 0 && value.lastIndexOf('.') > value.indexOf('@') + 1;
    }

    private String errorMessage(Exception e) {
        String message = e.getMessage();
        // Falls back to the exception's class name so the toast never ends with an empty reason.
        return message == null || message.length() == 0 ? e.getClass().getSimpleName() : message;
    }
}
