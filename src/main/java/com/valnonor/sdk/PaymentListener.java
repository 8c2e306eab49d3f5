/*
 * Game-implemented callbacks: success delivers a PaymentCallbackInfo, failure a PaymentErrorMsg.
 */
package com.valnonor.sdk;

import com.valnonor.sdk.domain.PaymentCallbackInfo;
import com.valnonor.sdk.domain.PaymentErrorMsg;

/**
 * 支付结果回调，由游戏实现
 */
public interface PaymentListener {

    void paymentSuccess(PaymentCallbackInfo info);

    void paymentError(PaymentErrorMsg msg);
}
