/*
 * Fields read from a payment server reply; msg and Msg are separate JSON keys that differ only in
 * case.
 */
package com.valnonor.sdk.domain;

/**
 * 支付服务端返回的结果
 */
public class ResultCode {

    public int code;
    public String msg;
    public String Msg; //微信下单的结果码
}
