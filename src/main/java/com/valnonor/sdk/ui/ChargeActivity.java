/*
 * Holds the game's PaymentListener in a static field shared process-wide; null until set.
 */
package com.valnonor.sdk.ui;

import com.valnonor.sdk.PaymentListener;

/**
 * 充值入口，持有游戏设置的支付回调
 */
public class ChargeActivity {

    public static PaymentListener paymentListener;
}
