/*
 * Drives ZeroPayActivity under Robolectric against a fresh local PayServerStub per test. Each test
 * checks which path and fields an intent id sends, and how the outcome reaches the listener, the
 * toast, ChargeStateHolder and the activity result. pay starts one activity with money 6.0 and
 * discount 0.8, runs its held background work, then drains the main looper. sent and assertPaid
 * read the stub's request log and the last callback. The stub answers unpaid unless a test calls
 * setPaid(true).
 */
package com.valnonor.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valnonor.sdk.PaymentListener;
import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.domain.DeviceInfo;
import com.valnonor.sdk.domain.PaymentCallbackInfo;
import com.valnonor.sdk.domain.PaymentErrorMsg;
import com.valnonor.sdk.domain.UserInfo;
import com.valnonor.sdk.util.PayApi;
import com.valnonor.sdk.view.ChargeStateHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import payserver.PayServerStub;

@RunWith(RobolectricTestRunner.class)
public class ZeroPayActivityTest {

    private PayServerStub stub;
    /**
     * Receives PaymentCallbackInfo and PaymentErrorMsg objects in arrival order; tests cast by
     * position, so a wrong type fails with ClassCastException.
     */
    private final List<Object> callbacks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        stub = new PayServerStub();
        PayApi.serverUrl = stub.url();
        // Only username and the device id are set; other SDK fields keep whatever value they hold,
        // and PayApi sends any null among them as an empty field.
        ValnonorSDKAppService.userInfo = new UserInfo();
        ValnonorSDKAppService.userInfo.username = "player1";
        ValnonorSDKAppService.deviceInfo = new DeviceInfo();
        ValnonorSDKAppService.deviceInfo.imeil = "device-imei";
        ChargeActivity.paymentListener = new PaymentListener() {
            @Override
            public void paymentSuccess(PaymentCallbackInfo info) {
                callbacks.add(info);
            }

            @Override
            public void paymentError(PaymentErrorMsg msg) {
                callbacks.add(msg);
            }
        };
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private ZeroPayActivity pay(int id, String sb) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZeroPayActivity.class)
                .putExtra("id", id).putExtra("money", 6.0).putExtra("discount", 0.8).putExtra("sb", sb);
        // Each call installs a new paused executor before buildActivity, so one test can pay
        // twice, as preorderSendsTheChannelOfItsId does.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ZeroPayActivity activity = Robolectric.buildActivity(ZeroPayActivity.class, intent).setup().get();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The fields of the request at index, which must have gone to path. */
    private Map<String, String> sent(int index, String path) {
        // Checking the count as index + 1 also proves no extra request was sent.
        assertEquals(index + 1, stub.received.size());
        assertEquals(path, stub.received.get(index).path);
        return stub.received.get(index).fields;
    }

    private void assertPaid(ZeroPayActivity activity, double money, String msg, int resultCode) {
        // Takes the last callback, which must be a success; the activity must also be finishing
        // with the given result code.
        PaymentCallbackInfo info = (PaymentCallbackInfo) callbacks.get(callbacks.size() - 1);
        assertEquals(money, info.money, 0);
        assertEquals(msg, info.msg);
        assertTrue(activity.isFinishing());
        assertEquals(resultCode, shadowOf(activity).getResultCode());
    }

    @Test
    public void platformOrderPaysThroughZfbBehindLoadingDialog() {
        stub.setPaid(true);
        // id 3 is expected to go to /submitPayOrder on channel zfb with the device id from
        // deviceInfo, and the loading dialog to be closed once paid.
        ZeroPayActivity activity = pay(3, "1");
        Map<String, String> fields = sent(0, "/submitPayOrder");
        assertEquals("zfb", fields.get("channel"));
        assertEquals("3", fields.get("id"));
        assertEquals("device-imei", fields.get("imei"));
        assertPaid(activity, 6.0, "支付成功", 3);
        assertTrue(ChargeStateHolder.paySuccess);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertFalse(loading.isShowing());
    }

    @Test
    public void coinRechargeSendsAndReportsTenTimesTheMoney() {
        stub.setPaid(true);
        ZeroPayActivity activity = pay(1, "1");
        Map<String, String> fields = sent(0, "/submitCoinPay");
        assertEquals("ptb", fields.get("channel"));
        // money 6.0 is expected to go out as 60.0 and come back as 60.0, ten times the intent
        // amount.
        assertEquals("60.0", fields.get("money"));
        assertPaid(activity, 60.0, "平台币充值成功", 11);
        assertTrue(ChargeStateHolder.paySuccess);
    }

    @Test
    public void wechatOrderPaysWhenMsgIs11() {
        stub.setPaid(true);
        // id 35 pays when the reply's Msg is "11", which setPaid(true) gives for
        // /createWechatOrder.
        ZeroPayActivity activity = pay(35, "1");
        assertEquals("wx", sent(0, "/createWechatOrder").get("channel"));
        assertPaid(activity, 6.0, "支付成功", 22);
    }

    @Test
    public void voucherWithSbZeroSendsDiscountOne() {
        stub.setPaid(true);
        // sb "0" is expected to replace the intent's discount 0.8 with 1.0, while sb "1" keeps
        // 0.8, as voucherWithOtherSbKeepsDiscount checks.
        ZeroPayActivity activity = pay(2, "0");
        Map<String, String> fields = sent(0, "/submitVoucherPay");
        assertEquals("djq", fields.get("channel"));
        assertEquals("1.0", fields.get("discount"));
        assertPaid(activity, 6.0, "代金券充值成功", 11);
        assertTrue(ChargeStateHolder.paySuccess);
    }

    @Test
    public void commaDecimalLocaleStillPays() {
        Locale locale = Locale.getDefault();
        // The German locale formats 0.8 as 0,8, so this catches any locale-dependent number text
        // between the intent and the reply.
        Locale.setDefault(Locale.GERMANY);
        try {
            stub.setPaid(true);
            assertPaid(pay(2, "1"), 6.0, "代金券充值成功", 11);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void voucherWithOtherSbKeepsDiscount() {
        pay(2, "1");
        assertEquals("0.8", sent(0, "/submitVoucherPay").get("discount"));
    }

    @Test
    public void preorderSendsTheChannelOfItsId() {
        stub.setPaid(true);
        ZeroPayActivity alipay = pay(15, "1");
        assertEquals("zfb", sent(0, "/createPreOrder").get("channel"));
        assertPaid(alipay, 6.0, "支付成功", 15);
        // The stub's log keeps the first request, so the second is at index 1. Both ids go to
        // /createPreOrder, 15 on zfb and 16 on wx, and each ends with result code 15.
        ZeroPayActivity wechat = pay(16, "1");
        assertEquals("wx", sent(1, "/createPreOrder").get("channel"));
        assertPaid(wechat, 6.0, "支付成功", 15);
    }

    @Test
    public void unknownIdSendsNothingAndStaysOpen() {
        // An id with no known payment is expected to send nothing, call no listener and leave the
        // activity open.
        ZeroPayActivity activity = pay(99, "1");
        assertTrue(stub.received.isEmpty());
        assertTrue(callbacks.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unpaidAnswerReportsErrorWithMoney() {
        // Each pass clears callbacks and the toast and sets paySuccess true, so it sees only its
        // own effects. ids 1 and 2 pass the server's msg to the listener with no toast; 3, 22 and
        // 15 report the fixed failure text and toast the server's msg. Only 3, 1 and 2 must clear
        // paySuccess.
        for (int id : new int[]{3, 1, 22, 2, 15}) {
            callbacks.clear();
            ShadowToast.reset();
            ChargeStateHolder.paySuccess = true;
            ZeroPayActivity activity = pay(id, "1");
            PaymentErrorMsg error = (PaymentErrorMsg) callbacks.get(0);
            boolean withServerCode = id == 1 || id == 2;
            assertEquals(id == 1 ? 60.0 : 6.0, error.money, 0);
            assertEquals(withServerCode ? "unpaid" : "支付失败", error.msg);
            assertEquals(withServerCode ? null : "unpaid", ShadowToast.getTextOfLatestToast());
            assertEquals(id == 22 || id == 15, ChargeStateHolder.paySuccess);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void noReplyReportsErrorAndFinishes() {
        // Stopping the server first makes every request fail, so PayApi returns null. All five ids
        // must still call paymentError and finish, with id 1 reporting 60.0.
        stub.stop();
        for (int id : new int[]{3, 1, 22, 2, 15}) {
            callbacks.clear();
            ShadowToast.reset();
            ZeroPayActivity activity = pay(id, "1");
            PaymentErrorMsg error = (PaymentErrorMsg) callbacks.get(0);
            assertEquals("支付失败", error.msg);
            assertEquals(id == 1 ? 60.0 : 6.0, error.money, 0);
            String toast = ShadowToast.getTextOfLatestToast();
            // The toast depends on the id: a server error text for 3, a preorder failure text for
            // 22 and 15, and none for 1 and 2.
            if (id == 3) {
                assertEquals("服务端异常请稍后重试！", toast);
            } else if (id == 22 || id == 15) {
                assertEquals("本地服务器错误,生成预支付订单失败", toast);
            } else {
                assertNull(toast);
            }
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void deviceIdKeptInPreferencesComesFirst() {
        // Writes imei into the same valnonor_sdk file PrefsHelper reads. commit stores it
        // synchronously before the activity starts, so the kept value must win over
        // deviceInfo.imeil.
        RuntimeEnvironment.getApplication().getSharedPreferences("valnonor_sdk", Context.MODE_PRIVATE)
                .edit().putString("imei", "kept-imei").commit();
        pay(3, "1");
        assertEquals("kept-imei", sent(0, "/submitPayOrder").get("imei"));
    }
}
