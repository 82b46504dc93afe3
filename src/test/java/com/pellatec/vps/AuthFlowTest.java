/*
 * Drives the sign-in screens end to end. Each test builds an activity, types into its fields and
 * clicks. It then waits for the toast or started activity that a background request posts back to
 * the main looper. Accounts are created directly through ApiClient against the per-test
 * StubServer, and email codes are read back with server.lastCode, so no mail is needed. Checks
 * that fail locally are asserted at once, while server-backed results are waited for.
 */
package com.pellatec.vps;

import android.content.Context;
import android.content.Intent;

import com.pellatec.vps.data.SessionStore;
import com.pellatec.vps.ui.ChangePasswordActivity;
import com.pellatec.vps.ui.LoginActivity;
import com.pellatec.vps.ui.MainActivity;
import com.pellatec.vps.ui.RegisterActivity;
import com.pellatec.vps.ui.ResetPasswordActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AuthFlowTest extends AppTestBase {
    @Test
    public void launcherSendsSignedOutUserToLogin() throws Exception {
        Context context = app;
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The manifest's launcher is MainActivity, so the move to login checked below must come
        // from MainActivity itself.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // With no saved session, MainActivity starts LoginActivity and finishes itself.
        LoginActivity login = follow(LoginActivity.class);
        assertTrue(main.isFinishing());
        assertTrue(login.findViewById(R.id.loginButton).isShown());
    }

    @Test
    public void loginTellsEmptyFieldsFromWrongPasswordThenOpensMain() throws Exception {
        signUp("ann@mail.test", "secret1", "");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // The empty-field check runs before any request, so its toast is there at once without
        // waiting.
        click(login, R.id.loginButton);
        assertEquals("请输入邮箱和密码", ShadowToast.getTextOfLatestToast());
        type(login, R.id.usernameInput, "ann@mail.test");
        type(login, R.id.passwordInput, "wrong-password");
        click(login, R.id.loginButton);
        // The server's error text follows the login-failed prefix, which tells a wrong password
        // apart from the empty-field case.
        waitForToast("登录失败：邮箱或密码错误");

        type(login, R.id.passwordInput, "secret1");
        click(login, R.id.loginButton);
        follow(MainActivity.class);
        // A successful login saves the session with the email as the username.
        assertEquals("ann@mail.test", new SessionStore(app).getUsername());
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerSendsCodeWithCooldownThenOpensMain() throws Exception {
        // Creates an existing user and reads that user's invite code, for the new account to enter
        // later.
        String inviteCode = api.fetchSubscription(signUp("host@mail.test", "secret1", "").getToken()).getInviteCode();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.registerLink);
        RegisterActivity register = follow(RegisterActivity.class);

        type(register, R.id.usernameInput, "new@mail.test");
        click(register, R.id.sendCodeButton);
        waitForToast("验证码已发送，请查看邮箱");
        // Once a code is sent, the button counts down from 60 seconds and stays disabled
        // meanwhile.
        assertEquals("60秒后重新发送", text(register, R.id.sendCodeButton));
        assertFalse(register.findViewById(R.id.sendCodeButton).isEnabled());

        type(register, R.id.codeInput, server.lastCode("new@mail.test"));
        // Five characters is one short of the six-character minimum. This is checked locally, so
        // the toast is immediate.
        type(register, R.id.passwordInput, "12345");
        click(register, R.id.registerButton);
        assertEquals("密码至少 6 位", ShadowToast.getTextOfLatestToast());
        type(register, R.id.passwordInput, "123456");
        // Spaces around the invite code are typed deliberately; the plan discount checked below
        // shows the code was still accepted.
        type(register, R.id.inviteCodeInput, " " + inviteCode + " ");
        click(register, R.id.registerButton);
        follow(MainActivity.class);

        String token = new SessionStore(app).getToken();
        // The invite discount on the first plan is what shows the invite code was applied at
        // sign-up.
        assertTrue(api.fetchPlans(token).getPlans().get(0).hasInviteDiscount());
    }

    @Test
    public void resetPasswordFromLoginThenLogInWithIt() throws Exception {
        signUp("bob@mail.test", "secret1", "");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.forgotPasswordButton);
        ResetPasswordActivity reset = follow(ResetPasswordActivity.class);

        type(reset, R.id.resetEmailInput, "bob@mail.test");
        click(reset, R.id.resetSendCodeButton);
        waitForToast("如果邮箱已注册，验证码会发送到该邮箱");
        type(reset, R.id.resetCodeInput, server.lastCode("bob@mail.test"));
        type(reset, R.id.resetPasswordInput, "fresh-pass");
        // The confirmation differs from the new password only in the case of its last letter, so
        // the mismatch check is case-sensitive.
        type(reset, R.id.resetConfirmPasswordInput, "fresh-pasS");
        click(reset, R.id.resetPasswordButton);
        assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());
        type(reset, R.id.resetConfirmPasswordInput, "fresh-pass");
        click(reset, R.id.resetPasswordButton);
        waitForToast("密码已重置，请重新登录");
        // The reset screen finishes itself, and the login activity built earlier is reused below
        // with the new password.
        assertTrue(reset.isFinishing());

        type(login, R.id.usernameInput, "bob@mail.test");
        type(login, R.id.passwordInput, "fresh-pass");
        click(login, R.id.loginButton);
        follow(MainActivity.class);
    }

    @Test
    public void changePasswordShowsServerErrorThenSaves() throws Exception {
        signIn("cat@mail.test");
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();

        type(change, R.id.currentPasswordInput, "not-mine");
        type(change, R.id.newPasswordInput, "next-pass");
        type(change, R.id.confirmPasswordInput, "next-pass");
        click(change, R.id.changePasswordSaveButton);
        waitForToast("修改失败：当前密码错误");
        // A failed change keeps the screen open for another try.
        assertFalse(change.isFinishing());

        type(change, R.id.currentPasswordInput, "secret1");
        click(change, R.id.changePasswordSaveButton);
        waitForToast("密码已修改");
        assertTrue(change.isFinishing());
        // login throws if the new password was not stored, so this call serves as the final
        // assertion.
        api.login("cat@mail.test", "next-pass", "test-device");
    }
}
