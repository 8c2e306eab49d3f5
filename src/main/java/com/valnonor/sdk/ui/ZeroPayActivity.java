/*
 * Starts a payment request as soon as the activity is created. readIntent copies the launching
 * Intent's extras into public fields and then uses the integer "id" extra to pick one of five
 * PayApi routes: order submission, voucher, platform coin, WeChat order or channel pre-order. Each
 * route runs in an AsyncTask that reads those fields on a background thread. Its onPostExecute
 * reports the outcome through the static ChargeActivity.paymentListener, sets a result code and
 * finishes the activity. The tested ids are all distinct, so at most one request starts per
 * launch, and none starts if "id" is absent.
 */
package com.valnonor.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.domain.PaymentCallbackInfo;
import com.valnonor.sdk.domain.PaymentErrorMsg;
import com.valnonor.sdk.domain.ResultCode;
import com.valnonor.sdk.util.LoadingDialog;
import com.valnonor.sdk.util.Logger;
import com.valnonor.sdk.util.MResource;
import com.valnonor.sdk.util.PayApi;
import com.valnonor.sdk.util.PrefsHelper;
import com.valnonor.sdk.view.ChargeStateHolder;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Random;

/**
 * Keeps the request parameters in public fields so the anonymous AsyncTask subclasses can read
 * them. Once a request completes, the activity finishes with result 3 (order submission), 11
 * (voucher or platform coin), 15 (channel pre-order) or 22 (WeChat order).
 */
public class ZeroPayActivity extends Activity {

    public String roleId;  //游戏角色id
    public String serverId; //游戏服务器id
    public double money; //原价
    /**
     * Starts at 1, meaning no discount. readIntent overwrites it, and the voucher route resets it
     * to 1 again when extraData is "0".
     */
    public double discount = 1; //折扣 默认为1 不打折
    /**
     * Amount sent to the server. It defaults to 1, not 0, when the "paymoney" extra is missing.
     */
    public double payMoney; //需要支付的金额
    public double discountedMoney; //money乘discount
    /**
     * The "0" initial value lasts only until readIntent, which replaces it with the "cid" extra
     * even when that extra is missing and the result is null.
     */
    public String couponId = "0"; //优惠券id
    public String productName; // 商品名称
    public String productDesc; // 商品详情描述
    public String callbackUrl; // 支付完成后返回给cp的url地址
    public String attach; //商家自定义字段
    /**
     * Set by generateOrderId before the order submission, channel pre-order and WeChat routes send
     * it. The voucher and platform-coin routes never assign it.
     */
    public String orderId; // 订单id
    /**
     * Read from "id" with default 0. readIntent compares some ids against this field and others
     * against a fresh read that defaults to -1. Both defaults match no route.
     */
    public int payId; //支付方式id
    /**
     * Comes from the "flb" extra and is only passed to the voucher and platform-coin requests.
     */
    public int flag;
    public String payChannel; //支付渠道(微信或者支付宝，传值为wx或zfb)
    /**
     * Comes from the "sb" extra and is the first argument of most requests. On the voucher route
     * the value "0" forces discount back to 1.
     */
    public String extraData;
    /**
     * 生成订单ID - 时间戳+4位随机数
     */
    public final String generateOrderId() {
        // The timestamp is in milliseconds, so two calls in the same millisecond differ only by
        // the random suffix.
        String time = String.valueOf(System.currentTimeMillis());
        Random rd = new Random();
        int add = rd.nextInt(9999);
        // nextInt(9999) gives 0 to 9998, and "% 9000 + 1000" folds that into 1000 to 9999, so the
        // suffix always has four digits. For example, 9500 becomes 500 and then 1500.
        add = add % 9000 + 1000;
        return time + add;
    }
    /**
     * 接收数据，并按支付方式id发起支付
     */
    public void readIntent() {
        // Every field must be assigned before dispatch, because the background tasks read the
        // fields rather than taking parameters.
        Intent getIntent = getIntent();
        roleId = getIntent.getStringExtra("roleid"); // 游戏角色id
        serverId = getIntent.getStringExtra("serverid");//游戏服务器id
        // Missing extras fall back to money 0 and discount 1.
        money = getIntent.getDoubleExtra("money", 0);//CP 原价
        discount = getIntent.getDoubleExtra("discount", 1); //折扣
        payMoney = getIntent.getDoubleExtra("paymoney", 1);
        discountedMoney = money * discount; //计算打折后的价格
        // Formatting with Locale.US forces '.' as the decimal separator, so Double.valueOf can
        // parse the text on any device locale. For example, 10 × 0.88 = 8.8 formats as "8.80" and
        // parses back to 8.8.
        discountedMoney = Double.valueOf(new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US)).format(discountedMoney)); //将价格保留两位小数
        couponId = getIntent.getStringExtra("cid");
        productName = getIntent.getStringExtra("productname"); //道具名称
        productDesc = getIntent.getStringExtra("productdesc"); // 道具描述
        callbackUrl = getIntent.getStringExtra("fcallbackurl"); //支付结果返回给CP的地址
        attach = getIntent.getStringExtra("attach"); //自定义字段
        payId = getIntent.getIntExtra("id", 0);
        extraData = getIntent.getStringExtra("sb");
        flag = getIntent.getIntExtra("flb", 0);
        // Logs the raw "id" extra, or -1 when absent, under the tag "aaa".
        Log.i("aaa",getIntent.getIntExtra("id", -1)+"");
        // These are independent ifs rather than else-ifs, but no id matches two branches.
        if (payId == 3 || payId == 36) {
            payAlipay();
        }
        if (getIntent.getIntExtra("id", -1) == 1) {
            payPlatformCoin();
        }
        if (payId == 22 || payId == 35) {
            payWechatPreorder();
        }
        if (getIntent.getIntExtra("id", -1) == 2) {
            // A voucher request with extraData "0" is sent with no discount, whatever the
            // "discount" extra held.
            if (extraData.equals("0")) {
                discount = 1;
            }
            payVoucher();
        }
        if (getIntent.getIntExtra("id", -1) == 15) {
            // Ids 15 and 16 share payPreorder and differ only in the channel string it sends,
            // "zfb" or "wx".
            payChannel = "zfb";
            payPreorder();
        }

        if (getIntent.getIntExtra("id", -1) == 16){
            payChannel = "wx";
            payPreorder();
        }
    }

    /**
     * 下单（渠道 zfb）
     */
    public void payAlipay() {
        // The loading dialog stays up until onPostExecute dismisses it.
        LoadingDialog.show(ZeroPayActivity.this, "正在努力的加载...");
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            public ResultCode doInBackground(Void... arg0) {
                // The order id is created here on the background thread, unlike payPreorder and
                // payWechatPreorder, which create it on the UI thread before starting their tasks.
                orderId = generateOrderId();
                try {

                    // The device-id argument prefers the "imei" value saved in PrefsHelper and
                    // falls back to ValnonorSDKAppService.deviceInfo.imeil only when the saved
                    // value is the empty string. The same choice is repeated in every route.
                    return PayApi.getInstance(ZeroPayActivity.this)
                            .submitPayOrder(extraData,
                                    payId + "",
                                    "zfb",
                                    payMoney,
                                    couponId,
                                    ValnonorSDKAppService.userInfo.username,
                                    ValnonorSDKAppService.userInfo
                                            .trumpetusername,
                                    roleId,
                                    serverId,
                                    discount,
                                    money,
                                    ValnonorSDKAppService.appId,
                                    orderId,
                                    PrefsHelper
                                            .getInstance(ZeroPayActivity.this).getString("imei")
                                            .equals("") ? ValnonorSDKAppService.deviceInfo.imeil : PrefsHelper.getInstance(ZeroPayActivity.this).getString("imei"),
                                    ValnonorSDKAppService.gameId, ValnonorSDKAppService.agentId,
                                    productName, productDesc, callbackUrl, attach);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any exception from the request lands here, and the null result makes
                // onPostExecute take the server-error branch.
                return null;
            }

            @Override
            public void onPostExecute(ResultCode result) {
                super.onPostExecute(result);
                try {
                    // Dismissal is wrapped so that a failure here cannot stop the listener
                    // callback and finish() below.
                    LoadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String showText = "";
                if (result != null) {
                    // This route treats only code 11 as success. Every other code toasts the
                    // server's message and reports a generic failure, without passing the code on.
                    if (result.code == 11) {
                        ChargeStateHolder.paySuccess = true;
                        PaymentCallbackInfo payCallbackInfo = new PaymentCallbackInfo();
                        payCallbackInfo.money = money;
                        payCallbackInfo.msg = "支付成功";
                        ChargeActivity.paymentListener.paymentSuccess(payCallbackInfo);
                    } else {
                        showText = result.msg;
                        Toast.makeText(ZeroPayActivity.this, showText, Toast.LENGTH_SHORT).show();
                        ChargeStateHolder.paySuccess = false;
                        PaymentErrorMsg paymentErrorMsg = new PaymentErrorMsg();
                        paymentErrorMsg.msg = "支付失败";
                        paymentErrorMsg.money = money;
                        ChargeActivity.paymentListener.paymentError(paymentErrorMsg);
                    }

                } else {
                    // A null result means the request threw or returned nothing, so a fixed
                    // server-error message is shown instead.
                    showText = "服务端异常请稍后重试！";
                    Toast.makeText(ZeroPayActivity.this, showText, Toast.LENGTH_SHORT).show();
                    ChargeStateHolder.paySuccess = false;
                    PaymentErrorMsg paymentErrorMsg = new PaymentErrorMsg();
                    paymentErrorMsg.msg = "支付失败";
                    paymentErrorMsg.money = money;
                    ChargeActivity.paymentListener.paymentError(paymentErrorMsg);
                }
                // Result 3 marks the order submission route whichever way it ended. finish() runs
                // after the listener, so the callback fires while the activity still exists.
                setResult(3);
                finish();
            }

        }.execute();
    }

    /**
     * 代金券支付
     */
    public void payVoucher() {
        // No loading dialog is shown for this route, but onPostExecute still calls dismiss.
        new AsyncTask<Void, Void, ResultCode>() {

            @Override
            public ResultCode doInBackground(Void... arg0) {
                // This call has no try/catch, unlike the order submission and pre-order routes, so
                // a null result here can only come from submitVoucherPay itself.
                return PayApi.getInstance(ZeroPayActivity.this)
                        .submitVoucherPay(
                                flag,
                                discount,
                                extraData,
                                couponId,
                                "djq",
                                payMoney,
                                PrefsHelper
                                        .getInstance(ZeroPayActivity.this).getString("imei")
                                        .equals("") ? ValnonorSDKAppService.deviceInfo.imeil : PrefsHelper.getInstance(ZeroPayActivity.this).getString("imei"),
                                ValnonorSDKAppService.gameId, ValnonorSDKAppService.agentId,
                                ValnonorSDKAppService.userInfo.username,
                                ValnonorSDKAppService.userInfo.trumpetusername,
                                roleId, serverId, ValnonorSDKAppService.appId, productName, productDesc, attach, callbackUrl, money);
            }

            @Override
            public void onPostExecute(ResultCode result) {
                try {
                    LoadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (result != null) {
                    // The voucher and platform-coin routes treat code 1 as success, not the 11
                    // used by the order submission and pre-order routes.
                    if (result.code == 1) {
                        ChargeStateHolder.paySuccess = true;
                        PaymentCallbackInfo payCallbackInfo = new PaymentCallbackInfo();
                        payCallbackInfo.money = money;
                        payCallbackInfo.msg = "代金券充值成功";
                        ChargeActivity.paymentListener.paymentSuccess(payCallbackInfo);
                    } else {
                        // Only code -34 shows the server message to the user. All other failure
                        // codes are reported silently to the listener.
                        if(result.code == -34){
                            Toast.makeText(ZeroPayActivity.this,result.msg,Toast.LENGTH_SHORT).show();
                        }
                        ChargeStateHolder.paySuccess = false;
                        PaymentErrorMsg paymentErrorMsg = new PaymentErrorMsg();
                        // Unlike the order submission and pre-order routes, this error passes the
                        // server's code and message through unchanged.
                        paymentErrorMsg.code = result.code;
                        paymentErrorMsg.msg = result.msg;
                        paymentErrorMsg.money = money;
                        ChargeActivity.paymentListener.paymentError(paymentErrorMsg);
                    }

                } else {
                    ChargeStateHolder.paySuccess = false;
                    PaymentErrorMsg paymentErrorMsg = new PaymentErrorMsg();
                    paymentErrorMsg.msg = "支付失败";
                    paymentErrorMsg.money = money;
                    ChargeActivity.paymentListener.paymentError(paymentErrorMsg);
                }
                // Result 11 is shared with the platform-coin route, so the caller cannot tell the
                // two apart by result code.
                setResult(11);
                finish();
                super.onPostExecute(result);
            }

        }.execute();
    }

    /**
     * 预下单（支付宝或微信，按 payChannel）
     */
    public void payPreorder() {
        // The order id is generated on the UI thread before the task starts, so it is fixed before
        // any background work runs.
        orderId = generateOrderId();
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            public ResultCode doInBackground(Void... arg0) {
                try {
                    // The argument list passes the username twice, once in the user slot and again
                    // after agentId. It has no productName.
                    return PayApi.getInstance(ZeroPayActivity.this)
                            .createPreOrder(payId, extraData, payChannel, payMoney,
                                    ValnonorSDKAppService.userInfo.username,
                                    ValnonorSDKAppService.userInfo
                                            .trumpetusername,
                                    roleId,
                                    serverId,
                                    discount,
                                    money,
                                    ValnonorSDKAppService.appId,
                                    orderId,
                                    PrefsHelper
                                            .getInstance(ZeroPayActivity.this).getString("imei")
                                            .equals("") ? ValnonorSDKAppService.deviceInfo.imeil : PrefsHelper.getInstance(ZeroPayActivity.this).getString("imei"),
                                    ValnonorSDKAppService.gameId, ValnonorSDKAppService.agentId,
                                    ValnonorSDKAppService.userInfo
                                            .username,
                                    productDesc, callbackUrl, attach, couponId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onPostExecute(ResultCode result) {
                super.onPostExecute(result);
                String showText = "";
                // This route never sets ChargeStateHolder.paySuccess, so that flag keeps whatever
                // value it had before.
                if (result!=null){
                    // Success requires code 11. The server message is only logged, not shown.
                    if (result.code == 11) {
                        Logger.msg("本地服务器返回数据：：：：：" + result.msg);
                        PaymentCallbackInfo payCallbackInfo = new PaymentCallbackInfo();
                        payCallbackInfo.money = money;
                        payCallbackInfo.msg = "支付成功";
                        ChargeActivity.paymentListener.paymentSuccess(payCallbackInfo);
                    } else {
                        showText = result.msg;
                        Toast.makeText(ZeroPayActivity.this, showText, Toast.LENGTH_SHORT).show();
                        PaymentErrorMsg paymentErrorMsg = new PaymentErrorMsg();
                        paymentErrorMsg.msg = "支付失败";
                        paymentErrorMsg.money=money;
                        ChargeActivity.paymentListener.paymentError(paymentErrorMsg);
                    }
                }else {
                    showText = "本地服务器错误,生成预支付订单失败";
                    Toast.makeText(ZeroPayActivity.this, showText, Toast.LENGTH_SHORT).show();
                    PaymentErrorMsg paymentErrorMsg = new PaymentErrorMsg();
                    paymentErrorMsg.msg = "支付失败";
                    paymentErrorMsg.money=money;
                    ChargeActivity.paymentListener.paymentError(paymentErrorMsg);
                }

                // Both channels end with result 15.
                setResult(15);
                finish();
            }

        }.execute();
    }

    /**
     * 平台币(ptb)充值，金额按原价乘10
     */
    public void payPlatformCoin() {
        // Overwrites the money set in readIntent by re-reading the raw extra and multiplying by
        // 10. For example, 6.0 becomes 60.0. That value is both sent and reported to the listener.
        money = getIntent().getDoubleExtra("money", 0) * 10;
        // Uses a different loading text from the order submission route, and onPostExecute
        // dismisses it.
        LoadingDialog.show(ZeroPayActivity.this, "正在充值中...");
        new AsyncTask<Void, Void, ResultCode>() {

            @Override
            public ResultCode doInBackground(Void... arg0) {
                return PayApi.getInstance(ZeroPayActivity.this)
                        .submitCoinPay(flag,
                                extraData,
                                "ptb",
                                payMoney,
                                discount,
                                money,
                                PrefsHelper
                                        .getInstance(ZeroPayActivity.this).getString("imei")
                                        .equals("") ? ValnonorSDKAppService.deviceInfo.imeil : PrefsHelper.getInstance(ZeroPayActivity.this).getString("imei"),
                                ValnonorSDKAppService.gameId, ValnonorSDKAppService.agentId,
                                ValnonorSDKAppService.userInfo.username,
                                ValnonorSDKAppService.userInfo.trumpetusername,
                                roleId, serverId, ValnonorSDKAppService.appId, productName, productDesc, attach, callbackUrl, couponId);
            }

            @Override
            public void onPostExecute(ResultCode result) {
                try {
                    LoadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (result != null) {
                    // As on the voucher route, code 1 is success and ChargeStateHolder.paySuccess
                    // follows the outcome.
                    if (result.code == 1) {
                        ChargeStateHolder.paySuccess = true;
                        PaymentCallbackInfo payCallbackInfo = new PaymentCallbackInfo();
                        payCallbackInfo.money = money;
                        payCallbackInfo.msg = "平台币充值成功";
                        ChargeActivity.paymentListener.paymentSuccess(payCallbackInfo);
                    } else {
                        // Same rule as the voucher route: only -34 is toasted.
                        if(result.code == -34){
                            Toast.makeText(ZeroPayActivity.this,result.msg,Toast.LENGTH_SHORT).show();
                        }
                        ChargeStateHolder.paySuccess = false;
                        PaymentErrorMsg paymentErrorMsg = new PaymentErrorMsg();
                        paymentErrorMsg.code = result.code;
                        paymentErrorMsg.msg = result.msg;
                        paymentErrorMsg.money = money;
                        ChargeActivity.paymentListener.paymentError(paymentErrorMsg);
                    }

                } else {
                    ChargeStateHolder.paySuccess = false;
                    PaymentErrorMsg paymentErrorMsg = new PaymentErrorMsg();
                    paymentErrorMsg.msg = "支付失败";
                    paymentErrorMsg.money = money;
                    ChargeActivity.paymentListener.paymentError(paymentErrorMsg);
                }

                // Finishes with the same result 11 as the voucher route.
                setResult(11);
                finish();

            }

        }.execute();
    }

    /**
     * 微信预支付
     */
    public void payWechatPreorder() {
        // payId can be 22 or 35 here. It is sent as a string alongside the fixed channel "wx".
        orderId = generateOrderId();
        new AsyncTask<Void, Void, ResultCode>() {


            @Override
            public ResultCode doInBackground(Void... arg0) {
                try {
                    return PayApi.getInstance(ZeroPayActivity.this)
                            .createWechatOrder(extraData, payId + "", "wx", payMoney, couponId, ValnonorSDKAppService.userInfo.username,
                                    ValnonorSDKAppService.userInfo.trumpetusername,
                                    roleId, serverId, discount, money,
                                    ValnonorSDKAppService.appId,
                                    orderId,
                                    PrefsHelper
                                            .getInstance(ZeroPayActivity.this).getString("imei")
                                            .equals("") ? ValnonorSDKAppService.deviceInfo.imeil : PrefsHelper.getInstance(ZeroPayActivity.this).getString("imei"),
                                    ValnonorSDKAppService.gameId, ValnonorSDKAppService.agentId, ValnonorSDKAppService.userInfo.username
                                    , productDesc, callbackUrl, attach);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onPostExecute(ResultCode result) {
                super.onPostExecute(result);
                String showText = "";
                // Success here is judged by the string field Msg equalling "11", not by the
                // integer code the other routes test. The logged text is read from the separate
                // field msg.
                if (result != null && result.Msg.equals("11")) {
                    Logger.msg("本地服务器返回数据：：：：：" + result.msg);
                    PaymentCallbackInfo payCallbackInfo = new PaymentCallbackInfo();
                    payCallbackInfo.money = money;
                    payCallbackInfo.msg = "支付成功";
                    ChargeActivity.paymentListener.paymentSuccess(payCallbackInfo);
                } else {
                    // A single else covers both a null result and a non-"11" reply. The ternary
                    // picks the fixed text only for null.
                    showText = result == null ? "本地服务器错误,生成预支付订单失败" : result.msg;
                    Toast.makeText(ZeroPayActivity.this, showText, Toast.LENGTH_SHORT).show();
                    PaymentErrorMsg paymentErrorMsg = new PaymentErrorMsg();
                    paymentErrorMsg.msg = "支付失败";
                    paymentErrorMsg.money=money;
                    ChargeActivity.paymentListener.paymentError(paymentErrorMsg);
                }
                // Result 22 is used for both ids 22 and 35.
                setResult(22);
                finish();

            }

        }.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout id is looked up by its resource name at runtime through MResource rather than
        // through a generated R constant.
        setContentView(MResource.getIdByName(this, "layout", "activity_zero_pay"));
        // The payment request starts during onCreate, with no user action, so the activity never
        // waits for input.
        readIntent();
    }
}
