/*
 * Tests of the deposit, points and coupon pages. Each test opens one of these pages through
 * WalletTest.open and drives it against the fake server. Results are checked in three ways:
 * through toasts, through the count of server calls made (calls()), and through the server's user
 * and coupon tables. button() finds dialog buttons by their text, since confirm dialogs are read
 * from ShadowDialog. hold() releases a reply only after the click, for the tests that need a
 * request still in flight.
 */
package valsalor.com.charge;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;

import valsalor.com.AppCase;
import valsalor.com.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static valsalor.com.charge.WalletTest.open;
import static valsalor.com.charge.WalletTest.text;

/** Deposit, points and coupons. */
public class PointsTest extends AppCase {

    /**
     * Counts the recorded server calls with this name, to show whether a request was sent at all.
     */
    private long calls(String name) {
        return server.calls.stream().filter(c -> name.equals(c.get("name"))).count();
    }

    /**
     * Searches the view tree depth-first in child order and returns the first Button whose text
     * matches, or null if none does. A view that is not a ViewGroup ends the loop at once.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void depositShowsTheAmountRefusesASecondPaymentAndRefundsAfterConfirming() {
        login("1");
        MainActivity a = open("我 的 押 金");
        // The fixture user starts with a 50.00 deposit.
        waitUntil(() -> "50.00".equals(text(a, R.id.tv_deposit)));
        click(a.findViewById(R.id.deposit_recharge_btn));
        settle(100);
        // With the deposit already paid, a second payment is refused by a toast; settle lets that
        // toast appear first.
        assertEquals("您已支付押金,无需再次支付", toast());
        click(a.findViewById(R.id.deposit_refund_btn));
        Dialog confirm = ShadowDialog.getLatestDialog();
        click(button(confirm.getWindow().getDecorView(), "取消"));
        assertFalse(confirm.isShowing());
        // Cancelling the confirm dialog closes it and sends no refund request.
        assertEquals(0, calls("depositRefundwxmp"));
        click(a.findViewById(R.id.deposit_refund_btn));
        click(button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定"));
        waitUntil(() -> "退款申请成功".equals(toast()));
        // Confirming the refund sets the user's deposit on the server to 0.00.
        assertEquals("0.00", server.find("users", "id", "1").getString("deposit"));
    }

    @Test
    public void withNoDepositAlipayAnsweredUnpaidFailsAndRefundIsRefused() {
        // The deposit is set to zero before login, so the page reads the zeroed value.
        server.find("users", "id", "1").put("deposit", "0.00");
        login("1");
        MainActivity a = open("我 的 押 金");
        waitUntil(() -> "0.00".equals(text(a, R.id.tv_deposit)));
        click(a.findViewById(R.id.deposit_recharge_btn));
        waitUntil(() -> "支付失败".equals(toast()));
        // With no payment method picked, the Alipay order request is the one sent, exactly once,
        // and its unpaid answer ends in the payment-failed toast.
        assertEquals(1, calls("depositpayali"));
        click(a.findViewById(R.id.deposit_refund_btn));
        settle(100);
        assertEquals("未交押金,无法退款", toast());
        assertEquals("0.00", server.find("users", "id", "1").getString("deposit"));
    }

    @Test
    public void depositOrdersAreAskedOffTheMainThreadAndAnUnreadableWechatOrderFails() {
        server.find("users", "id", "1").put("deposit", "0.00");
        login("1");
        MainActivity a = open("我 的 押 金");
        waitUntil(() -> "0.00".equals(text(a, R.id.tv_deposit)));
        // The reply is released only after click returns. That only works if the order request
        // runs off the main thread, because a main-thread request would wait for a reply that is
        // never released.
        CountDownLatch clicked = hold("depositpayali", "out_trade_no=1");
        click(a.findViewById(R.id.deposit_recharge_btn));
        clicked.countDown();
        waitUntil(() -> "支付失败".equals(toast()));
        // Selecting WeChat before the next payment sends depositpaywx, and its non-JSON reply
        // gives the payment-request-failed toast.
        click(a.findViewById(R.id.deposit_recharge_wx));
        CountDownLatch wxClicked = hold("depositpaywx", "not json");
        click(a.findViewById(R.id.deposit_recharge_btn));
        wxClicked.countDown();
        waitUntil(() -> "支付请求失败".equals(toast()));
    }

    @Test
    public void pointsWithAnEmptyReplyShowTheRequestError() {
        // An empty reply body counts as a failed request.
        server.on("getIntegral", (p, f) -> "");
        login("1");
        open("我 的 积 分");
        waitUntil(() -> "请求失败，请稍后重试".equals(toast()));
    }

    @Test
    public void pointsShowTheValueTheTypesAndTheHistory() {
        login("1");
        MainActivity a = open("我 的 积 分");
        ListView types = (ListView) a.findViewById(R.id.integral_type_list);
        ListView history = (ListView) a.findViewById(R.id.integral_detail_list);
        // The points value and both lists load separately, so the test waits for all three.
        waitUntil(() -> "120".equals(text(a, R.id.tv_integral)) && types.getAdapter() != null && history.getAdapter() != null);
        assertEquals(2, types.getAdapter().getCount());
        click(a.findViewById(R.id.integral_detail));
        // The detail tab shows the history section and hides the base section.
        assertEquals(View.VISIBLE, a.findViewById(R.id.integral_detail_div).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.integral_base_div).getVisibility());
        assertEquals(2, history.getAdapter().getCount());
    }

    @Test
    public void exchangingPointsForACouponUpdatesThePointsAndTheCoupons() {
        login("1");
        MainActivity a = open("我 的 积 分");
        ListView shop = (ListView) a.findViewById(R.id.discount_list);
        ListView history = (ListView) a.findViewById(R.id.integral_detail_list);
        waitUntil(() -> shop.getAdapter() != null && history.getAdapter() != null);
        click(a.findViewById(R.id.integral_shop));
        // Item 1 costs more than the user's 120 points, so it is refused. Item 0 costs 50, which
        // leaves 120 - 50 = 70 points, and the history grows from 2 to 3 rows with the -50 entry
        // first.
        click(shop.getAdapter().getView(1, null, shop).findViewById(R.id.discount_item_exchange));
        waitUntil(() -> "积分不足".equals(toast()));
        click(shop.getAdapter().getView(0, null, shop).findViewById(R.id.discount_item_exchange));
        waitUntil(() -> "70".equals(text(a, R.id.tv_integral)) && history.getAdapter().getCount() == 3);
        assertEquals("兑换成功", toast());
        assertEquals("-50", ((TextView) history.getAdapter().getView(0, null, history)
                .findViewById(R.id.integral_item_value)).getText().toString());

        MainActivity coupons = open("我的优惠券");
        ListView list = (ListView) coupons.findViewById(R.id.lv_discount);
        // The coupon bought with points joins the user's one existing coupon, so the list has two.
        waitUntil(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void couponsAreListedUnderUnusedUsedAndExpired() {
        login("1");
        MainActivity a = open("我的优惠券");
        ListView list = (ListView) a.findViewById(R.id.lv_discount);
        // The page opens on the unused tab, which has one coupon.
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(View.GONE, a.findViewById(R.id.show_no_discount_info).getVisibility());
        assertEquals("5元充电券", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.discount_item_name)).getText().toString());
        // Each of the other two tabs also lists exactly one coupon.
        click(a.findViewById(R.id.discount_out_div));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("10元充电券", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.discount_item_name)).getText().toString());
        click(a.findViewById(R.id.discount_use_div));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aCouponTabTappedWhileLoadingStaysShown() {
        login("1");
        // The coupon reply is held until after the tab tap. The list must then follow the tapped
        // tab rather than the default tab the load started for.
        CountDownLatch tapped = hold("chargingmodel", server.table("userDiscounts").toJSONString());
        MainActivity a = open("我的优惠券");
        click(a.findViewById(R.id.discount_out_div));
        tapped.countDown();
        ListView list = (ListView) a.findViewById(R.id.lv_discount);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        settle(300);
        assertEquals("10元充电券", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.discount_item_name)).getText().toString());
        click(a.findViewById(R.id.discount_use_div));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void withNoCouponsTheEmptyViewShows() {
        // With the coupon table empty, the list has no rows and the empty view shows.
        server.table("userDiscounts").clear();
        login("1");
        MainActivity a = open("我的优惠券");
        waitUntil(() -> a.findViewById(R.id.show_no_discount_info).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) a.findViewById(R.id.lv_discount)).getAdapter().getCount());
    }
}
