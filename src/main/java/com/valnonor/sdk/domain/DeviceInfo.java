/*
 * Holds the device identifier in one public field, null until assigned.
 */
package com.valnonor.sdk.domain;

public class DeviceInfo {

    public String imeil; //设备号
}
