/*
 * Sends payment requests to the server at serverUrl and turns its JSON answers into ResultCode
 * objects. Each public method maps its arguments to fixed form field names and passes them as
 * name/value pairs to post. post encodes them, POSTs them to serverUrl plus the method's path, and
 * reads code, msg and Msg from the reply. Every failure is caught and returned as null, so callers
 * must check for null. serverUrl is the only shared setting and must be set before any call.
 */
package com.valnonor.sdk.util;

import android.content.Context;

import com.valnonor.sdk.domain.ResultCode;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 支付接口：每个调用把全部参数作为一个请求的字段发给支付服务端，返回服务端的结果，无返回时为null
 */
public class PayApi {

    /** 支付服务端地址，由游戏设置，如 http://pay.example.com */
    public static String serverUrl;

    /**
     * This is the object getInstance returns; it has no fields of its own, so the Context argument
     * there is unused.
     */
    private static final PayApi instance = new PayApi();

    public static PayApi getInstance(Context context) {
        return instance;
    }

    /** 下单 */
    public ResultCode submitPayOrder(String extraData, String payId, String payChannel, double payMoney,
                                     String couponId, String username, String trumpetUsername,
                                     String roleId, String serverId, double discount, double money,
                                     String appId, String orderId, String imei, String gameId,
                                     String agentId, String productName, String productDesc,
                                     String callbackUrl, String attach) {
        // Field names differ from parameter names: extraData goes as sb, payId as id, couponId as
        // cid, and callbackUrl as fcallbackurl. Doubles go through String.valueOf, so 0.8 is sent
        // as 0.8.
        return post("/submitPayOrder", "sb", extraData, "id", payId, "channel", payChannel,
                "paymoney", payMoney, "cid", couponId, "username", username,
                "trumpetusername", trumpetUsername, "roleid", roleId, "serverid", serverId,
                "discount", discount, "money", money, "appid", appId, "orderid", orderId,
                "imei", imei, "gameid", gameId, "agentid", agentId, "productname", productName,
                "productdesc", productDesc, "fcallbackurl", callbackUrl, "attach", attach);
    }

    /** 代金券支付 */
    public ResultCode submitVoucherPay(int flag, double discount, String extraData, String couponId,
                                       String payChannel, double payMoney, String imei, String gameId,
                                       String agentId, String username, String trumpetUsername,
                                       String roleId, String serverId, String appId,
                                       String productName, String productDesc, String attach,
                                       String callbackUrl, double money) {
        // Adds flag, sent as flb, and sends no id or orderid field, unlike submitPayOrder.
        return post("/submitVoucherPay", "sb", extraData, "flb", flag, "discount", discount,
                "cid", couponId, "channel", payChannel, "paymoney", payMoney, "imei", imei,
                "gameid", gameId, "agentid", agentId, "username", username,
                "trumpetusername", trumpetUsername, "roleid", roleId, "serverid", serverId,
                "appid", appId, "productname", productName, "productdesc", productDesc,
                "attach", attach, "fcallbackurl", callbackUrl, "money", money);
    }

    /** 预下单 */
    public ResultCode createPreOrder(int payId, String extraData, String payChannel, double payMoney,
                                     String username, String trumpetUsername, String roleId,
                                     String serverId, double discount, double money, String appId,
                                     String orderId, String imei, String gameId, String agentId,
                                     String productName, String productDesc, String callbackUrl,
                                     String attach, String couponId) {
        // payId is an int here and is sent as its decimal text, for example 15. The field set is
        // the same as submitPayOrder's, in another order.
        return post("/createPreOrder", "sb", extraData, "id", payId, "channel", payChannel,
                "paymoney", payMoney, "username", username, "trumpetusername", trumpetUsername,
                "roleid", roleId, "serverid", serverId, "discount", discount, "money", money,
                "appid", appId, "orderid", orderId, "imei", imei, "gameid", gameId,
                "agentid", agentId, "productname", productName, "productdesc", productDesc,
                "fcallbackurl", callbackUrl, "attach", attach, "cid", couponId);
    }

    /** 平台币充值 */
    public ResultCode submitCoinPay(int flag, String extraData, String payChannel, double payMoney,
                                    double discount, double money, String imei, String gameId,
                                    String agentId, String username, String trumpetUsername,
                                    String roleId, String serverId, String appId,
                                    String productName, String productDesc, String attach,
                                    String callbackUrl, String couponId) {
        // Same field set as submitVoucherPay in another order. money is sent exactly as passed, so
        // the tenfold amount the tests expect for coin recharge must already be in the argument.
        return post("/submitCoinPay", "sb", extraData, "flb", flag, "channel", payChannel,
                "paymoney", payMoney, "discount", discount, "money", money, "imei", imei,
                "gameid", gameId, "agentid", agentId, "username", username,
                "trumpetusername", trumpetUsername, "roleid", roleId, "serverid", serverId,
                "appid", appId, "productname", productName, "productdesc", productDesc,
                "attach", attach, "fcallbackurl", callbackUrl, "cid", couponId);
    }

    /** 微信下单 */
    public ResultCode createWechatOrder(String extraData, String payId, String payChannel,
                                        double payMoney, String couponId, String username,
                                        String trumpetUsername, String roleId, String serverId,
                                        double discount, double money, String appId,
                                        String orderId, String imei, String gameId, String agentId,
                                        String productName, String productDesc,
                                        String callbackUrl, String attach) {
        // Same fields as submitPayOrder; only the path tells the server which order this is.
        return post("/createWechatOrder", "sb", extraData, "id", payId, "channel", payChannel,
                "paymoney", payMoney, "cid", couponId, "username", username,
                "trumpetusername", trumpetUsername, "roleid", roleId, "serverid", serverId,
                "discount", discount, "money", money, "appid", appId, "orderid", orderId,
                "imei", imei, "gameid", gameId, "agentid", agentId, "productname", productName,
                "productdesc", productDesc, "fcallbackurl", callbackUrl, "attach", attach);
    }

    /** 以表单POST字段（名, 值, 名, 值...），把返回的JSON读成ResultCode；请求失败返回null */
    private ResultCode post(String path, Object... fields) {
        // One try covers every step, so any exception ends in null rather than reaching the
        // caller. That includes an odd-length fields array, a null serverUrl, a timeout, an HTTP
        // error status or a non-JSON reply.
        try {
            StringBuilder body = new StringBuilder();
            // fields alternate name and value, and i steps by two. An odd count makes fields[i +
            // 1] throw, which the catch turns into null.
            for (int i = 0; i < fields.length; i += 2) {
                // A null value is sent as an empty field such as attach=, not as the text null
                // that String.valueOf would give.
                Object value = fields[i + 1] == null ? "" : fields[i + 1];
                // Only values are URL-encoded, and & goes before every pair but the first.
                // String.valueOf(double) ignores the default locale, so 0.8 never becomes 0,8.
                body.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                        .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
            }
            // Logs the body in query form for reading only; the request itself sends it as the
            // POST body.
            Logger.msg("支付请求：" + path + "?" + body);
            // A null serverUrl becomes the text null/submitPayOrder, which has no protocol, so URL
            // throws and the call returns null.
            HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + path).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Enabling output makes HttpURLConnection send a POST instead of a GET.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            StringBuilder reply = new StringBuilder();
            // getInputStream throws on HTTP error statuses, such as the 404 PayServerStub gives
            // unknown paths, so those also return null.
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) {
                    reply.append(line);
                }
            }
            // An empty or non-object reply makes JSONObject throw, which returns null.
            JSONObject json = new JSONObject(reply.toString());
            ResultCode result = new ResultCode();
            // Missing keys yield 0 and the empty string, so a reply of {"msg":"x"} gives code 0.
            // optInt also converts a numeric string such as "11".
            result.code = json.optInt("code");
            result.msg = json.optString("msg");
            // PayServerStub sets Msg to the code as text, for example Msg "11" with code 11.
            result.Msg = json.optString("Msg");
            return result;
        } catch (Exception e) {
            Logger.msg("支付请求失败：" + path + " " + e);
            return null;
        }
    }
}
