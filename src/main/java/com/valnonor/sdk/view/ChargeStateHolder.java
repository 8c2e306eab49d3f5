/*
 * Static flag, shared process-wide, recording whether the latest payment succeeded.
 */
package com.valnonor.sdk.view;

public class ChargeStateHolder {

    public static boolean paySuccess; //最近一次支付是否成功
}
