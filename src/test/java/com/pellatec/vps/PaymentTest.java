/*
 * Drives PaymentActivity through its order states against StubServer. It covers creating an
 * on-chain order, reopening with an order still open, payment, expiry, and a card order that opens
 * an outside page. openWithPlans waits until three payment options are listed and checks for two
 * plans. server.markPaid and server.expire change an order on the server, and a refresh click
 * makes the screen show the change.
 */
package com.pellatec.vps;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.RadioGroup;

import com.pellatec.vps.data.SessionStore;
import com.pellatec.vps.ui.PaymentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PaymentTest extends AppTestBase {
    /**
     * Status text shown when a refresh finds the order still unpaid.
     */
    private static final String NOT_PAID = "还没有检测到付款。链上确认可能需要一点时间。";

    @Test
    public void onChainOrderShowsAddressAmountAndCountdownUntilPaid() throws Exception {
        signIn("kim@mail.test");
        PaymentActivity payment = openWithPlans();
        click(payment, R.id.payButton);
        // Order creation runs in the background, and the QR image turning visible marks that it
        // has finished.
        waitFor("order", () -> payment.findViewById(R.id.paymentQrImage).getVisibility() == View.VISIBLE);

        // The address is read back from the server's current order, so the screen's text is
        // compared with the real value.
        String address = api.fetchCurrentOrder(new SessionStore(app).getToken()).getPaymentAddress();
        assertTrue(text(payment, R.id.paymentStatusText).contains("金额：10.0001 USDC\n地址：" + address));
        assertTrue(text(payment, R.id.orderCountdownText).startsWith("订单倒计时："));
        click(payment, R.id.copyAddressButton);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(address, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        click(payment, R.id.refreshSubscriptionButton);
        waitFor("unpaid", () -> text(payment, R.id.paymentStatusText).endsWith(NOT_PAID));

        // A fresh screen with an order still open offers to show that order instead of creating
        // one, with its QR code visible.
        PaymentActivity again = openWithPlans();
        waitFor("open order", () -> "显示当前订单".equals(text(again, R.id.payButton)));
        assertEquals(View.VISIBLE, again.findViewById(R.id.paymentQrImage).getVisibility());

        // The order is marked paid on the server, then a refresh moves the screen to the paid
        // state and hides the QR.
        server.markPaid(api.fetchCurrentOrder(new SessionStore(app).getToken()).getId());
        click(again, R.id.refreshSubscriptionButton);
        waitForToast("会员已开通");
        assertTrue(text(again, R.id.paymentStatusText).startsWith("订单已支付，会员已开通。"));
        assertEquals(View.GONE, again.findViewById(R.id.paymentQrImage).getVisibility());
    }

    @Test
    public void expiredOrderResetsTheForm() throws Exception {
        signIn("lea@mail.test");
        PaymentActivity payment = openWithPlans();
        click(payment, R.id.payButton);
        waitFor("order", () -> "显示当前订单".equals(text(payment, R.id.payButton)));
        RadioGroup plans = payment.findViewById(R.id.planGroup);
        // While an order is open, the other plan cannot be picked.
        assertFalse(plans.getChildAt(1).isEnabled());

        server.expire(api.fetchCurrentOrder(new SessionStore(app).getToken()).getId());
        click(payment, R.id.refreshSubscriptionButton);
        // Once the order has expired, the button label returns to order creation, the plans are
        // enabled again, and the QR is hidden.
        waitFor("expired", () -> "订单已过期，请重新创建订单".equals(text(payment, R.id.orderCountdownText)));
        assertEquals("创建支付订单", text(payment, R.id.payButton));
        assertTrue(plans.getChildAt(1).isEnabled());
        assertEquals(View.GONE, payment.findViewById(R.id.paymentQrImage).getVisibility());
    }

    @Test
    public void cardOrderOpensItsPaymentPageAndUsdcLinkOpens() throws Exception {
        signIn("max@mail.test");
        PaymentActivity payment = openWithPlans();
        RadioGroup networks = payment.findViewById(R.id.currencyGroup);
        // The third option is card payment.
        networks.check(networks.getChildAt(2).getId());
        click(payment, R.id.payButton);

        // A card order opens its page outside the app under the server's /pay/ path, and it has no
        // address to copy.
        assertTrue(waitForLink().startsWith(server.url() + "/pay/"));
        assertTrue(text(payment, R.id.paymentStatusText).contains("支付方式：信用卡 / 借记卡"));
        assertEquals(View.GONE, payment.findViewById(R.id.copyAddressButton).getVisibility());

        // The USDC button turns visible after a delay, so it is waited on before being clicked.
        waitFor("USDC link", () -> payment.findViewById(R.id.getUsdcButton).getVisibility() == View.VISIBLE);
        click(payment, R.id.getUsdcButton);
        assertEquals("https://wallet.example/usdc", waitForLink());
    }

    private PaymentActivity openWithPlans() throws InterruptedException {
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        // Three payment options appearing marks that plans have loaded.
        waitFor("plans", () -> ((RadioGroup) payment.findViewById(R.id.currencyGroup)).getChildCount() == 3);
        RadioGroup plans = payment.findViewById(R.id.planGroup);
        assertEquals(2, plans.getChildCount());
        return payment;
    }
}
