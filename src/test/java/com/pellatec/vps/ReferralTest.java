/*
 * Covers AccountActivity and ReferralEarnActivity. The tests check the account and referral data
 * shown, copying the invite code, the invite dialog, outside links, the buttons that open other
 * screens, logout and the withdrawal dialog. earnInviteReward prepares state through ApiClient and
 * StubServer: a friend signs up with the signed-in user's invite code and a yearly order is marked
 * paid, giving 1580 points. withdraw fills the dialog's form by child position, presses its
 * positive button, then idles the main looper.
 */
package com.pellatec.vps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.pellatec.vps.data.SessionStore;
import com.pellatec.vps.ui.AccountActivity;
import com.pellatec.vps.ui.ChangePasswordActivity;
import com.pellatec.vps.ui.LoginActivity;
import com.pellatec.vps.ui.PaymentActivity;
import com.pellatec.vps.ui.ReferralEarnActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account and referral screens: invite codes, points, withdrawals and the account actions. */
public class ReferralTest extends AppTestBase {
    /**
     * A 0x-prefixed address of 40 hex digits, which the form accepts, unlike the short 0x1234.
     */
    private static final String VALID_ADDRESS = "0x52908400098527886E0F7030069857D2E4169EE7";

    @Test
    public void accountShowsItsDataAndOpensEachAction() throws Exception {
        signIn("ned@mail.test");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The screen is read only after its referral line has been filled in from the server.
        waitFor("account", () -> text(account, R.id.accountReferralText).startsWith("邀请码："));
        String inviteCode = api.fetchSubscription(new SessionStore(app).getToken()).getInviteCode();

        assertEquals("账号：ned@mail.test", text(account, R.id.accountUsernameText));
        assertEquals("免费试用：100MB 或 1小时\n首次连接后开始计时", text(account, R.id.accountSubscriptionText));
        // A new user has zero points and sees the 1000-point threshold.
        assertEquals("邀请码：" + inviteCode + "\n当前积分：0\n累计积分：0\n满 1000 积分可提现", text(account, R.id.accountReferralText));
        assertEquals("提现历史：暂无", text(account, R.id.accountWithdrawalHistoryText));
        assertEquals("Version: 1.0.0", text(account, R.id.accountVersionText));

        click(account, R.id.accountCopyInviteButton);
        assertEquals(inviteCode, clipboardText());
        click(account, R.id.accountInviteJoinButton);
        assertEquals("邀请加入", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(account, R.id.accountWithdrawButton);
        // With 0 points, the withdraw button only shows a toast naming the 1000-point minimum.
        assertEquals("最低 1000 积分（10 USDC）才可以提现", ShadowToast.getTextOfLatestToast());
        click(account, R.id.accountUsdcButton);
        // Outside links are caught as started ACTION_VIEW intents.
        assertEquals("https://wallet.example/usdc", waitForLink());
        click(account, R.id.accountRenewButton);
        // assertOpened checks only the started intent's target; the activities are not built.
        assertOpened(PaymentActivity.class);
        click(account, R.id.accountPasswordButton);
        assertOpened(ChangePasswordActivity.class);
        click(account, R.id.accountReferralEarnButton);
        assertOpened(ReferralEarnActivity.class);

        click(account, R.id.accountLogoutButton);
        follow(LoginActivity.class);
        assertFalse(new SessionStore(app).isLoggedIn());
        // Logout clears the session and starts a service with the disconnect action.
        assertEquals("com.pellatec.vps.action.DISCONNECT", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void accountWithdrawalChecksTheAddressThenGoesPending() throws Exception {
        earnInviteReward();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        waitFor("points", () -> text(account, R.id.accountReferralText).endsWith("已达到提现门槛"));

        // The short address fails locally, so its toast can be asserted at once.
        withdraw(account, R.id.accountWithdrawButton, "0x1234", false);
        assertEquals("请输入正确的 USDC 地址", ShadowToast.getTextOfLatestToast());
        withdraw(account, R.id.accountWithdrawButton, VALID_ADDRESS, false);
        waitForToast("提现申请已提交，等待处理");

        // After the request, current points drop to 0 while the total stays 1580. The pending line
        // shows BSC, the network left selected when polygon is false, and 1580 points at 100 per
        // USDC becomes 15.80 USDC.
        assertTrue(text(account, R.id.accountReferralText).endsWith("\n当前积分：0\n累计积分：1580\n提现申请处理中：BSC · 15.80 USDC"));
        assertTrue(text(account, R.id.accountWithdrawalHistoryText).startsWith("提现历史\n\n处理中 · BSC · 15.80 USDC（1580 积分）\n地址：" + VALID_ADDRESS));
        // With a request pending, the withdraw button is disabled.
        assertFalse(account.findViewById(R.id.accountWithdrawButton).isEnabled());
    }

    @Test
    public void referralScreenShowsEarningsAndRequestsWithdrawal() throws Exception {
        earnInviteReward();
        ReferralEarnActivity referral = Robolectric.buildActivity(ReferralEarnActivity.class).setup().get();
        // The summary waits for the reward to be loaded from the server.
        waitFor("points", () -> text(referral, R.id.referralEarnSummaryText).endsWith("当前积分：1580\n累计积分：1580\n已达到提现门槛"));

        click(referral, R.id.referralCopyInviteButton);
        assertEquals("邀请码已复制", ShadowToast.getTextOfLatestToast());
        click(referral, R.id.referralInviteJoinButton);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // This time the Polygon option is picked in the dialog.
        withdraw(referral, R.id.referralWithdrawButton, VALID_ADDRESS, true);
        waitForToast("提现申请已提交，等待处理");
        assertTrue(text(referral, R.id.referralWithdrawalHistoryText).startsWith("提现历史\n\n处理中 · Polygon · 15.80 USDC（1580 积分）"));

        click(referral, R.id.referralRefreshButton);
        // A refresh reloads from the server, which now reports the pending Polygon request.
        waitFor("refresh", () -> text(referral, R.id.referralEarnSummaryText).endsWith("提现申请处理中：Polygon · 15.80 USDC"));
        assertFalse(referral.findViewById(R.id.referralWithdrawButton).isEnabled());
    }

    /** A friend signs up with this user's invite code and pays for a year at $79: 1580 points. */
    private void earnInviteReward() throws Exception {
        // signIn saves ola's session, so screens built after this helper show ola's account and
        // points.
        String inviteCode = api.fetchSubscription(signIn("ola@mail.test").getToken()).getInviteCode();
        String friend = signUp("pat@mail.test", "secret1", inviteCode).getToken();
        // The order is created with the friend's token, so marking it paid credits the inviter
        // signed in above.
        server.markPaid(api.createOrder(friend, "year", "usdc-bsc").getId());
    }

    /** Fills in the withdrawal dialog as a user would and submits it. */
    private static void withdraw(Activity screen, int button, String address, boolean polygon) {
        click(screen, button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The form is read by position: child 0 is the network RadioGroup and child 1 the address
        // field. Reordering the dialog's views would break this helper.
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        // check(2) selects the radio button whose view id is 2, which the assertions expect to be
        // Polygon.
        if (polygon) {
            ((RadioGroup) form.getChildAt(0)).check(2);
        }
        ((EditText) form.getChildAt(1)).setText(address);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main thread. Callers still wait for the
        // server's reply through waitForToast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertOpened(Class<? extends Activity> screen) throws InterruptedException {
        // Only intents that name a component count, so ACTION_VIEW link intents started earlier
        // are passed over.
        Intent next = waitForStart(screen.getSimpleName(), intent -> intent.getComponent() != null);
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    private String clipboardText() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
